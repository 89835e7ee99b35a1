/*
 * AdLoader calls onAdLoaded and onLoadError; AdPresenter calls the three click methods around
 * opening an ad.
 */
package com.bralavo.api;

import java.util.List;

/**
 * Callbacks of ad loaders and presenters.
 */
public interface AdListener {
    void onAdfilled();

    void onLoadError(AdError error);

    void onAdLoaded(List<Ad> ads);

    void onAdClicked(Ad ad);

    void onAdClickStart(Ad ad);

    void onAdClickEnd(Ad ad);
}
