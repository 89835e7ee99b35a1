/*
 * Interstitial counterpart of BannerAdListener, following one popup from load to close.
 */
package com.bralavo.ad.interstitial.api;

/**
 * Events of an interstitial popup. onLoadError gets 2 for a failed or empty load and 4 when the
 * activity is gone.
 */
public interface InterstitialAdListener {

    void onAdLoaded();

    void onLoadError(int code);

    void onAdShowed();

    void onAdClicked();

    void onAdClose();
}
