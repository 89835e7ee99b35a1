package com.bralavo.ad.interstitial.api;

/**
 * Interstitial ad type; InterstitialPopup takes its log tag from this class's name.
 */
public class InterstitialAd {
}
