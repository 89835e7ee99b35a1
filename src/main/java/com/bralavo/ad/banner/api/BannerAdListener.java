/*
 * Reports one banner's lifecycle to the app: load, failure with a code, showing, click and close.
 */
package com.bralavo.ad.banner.api;

/**
 * Events of a BannerAdView. Error codes are the constants of BannerAdView.ERROR.
 */
public interface BannerAdListener {

    void onAdLoaded();

    void onLoadError(int code);

    void onAdShowed();

    void onAdClicked();

    void onAdClose();
}
