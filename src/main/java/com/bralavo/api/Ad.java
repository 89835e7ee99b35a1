/*
 * Getters of one ad; AdLoader filters on the package name, and AdPresenter uses the id and the
 * click URL.
 */
package com.bralavo.api;

/**
 * One ad as the SDK hands it to apps and views.
 */
public interface Ad {
    String getId();

    String getPackageName();

    String getTitle();

    String getBody();

    String getCta();

    String getIconUrl();

    String getImageUrl();

    String getClickUrl();

    double getRating();

    String getAppSize();

    int getNativeType();

    String getAdChoiceIconUrl();
}
