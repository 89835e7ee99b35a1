/*
 * Implemented by the publisher; VideoAd forwards a successful load to onAdLoaded and a load error
 * to onAdError, and hands the listener to the player through VideoAdUnit.
 */
package com.bralavo.video.api;

import com.bralavo.api.AdError;

/**
 * Receives the events of one rewarded video ad: its load, the playback, clicks, the close and the
 * server-to-server reward check.
 */
public interface VideoAdListener {
    void onAdLoaded();

    void onAdVideoStart();

    void onAdVideoComplete();

    void onAdClose(VideoAdResult result);

    void onAdError(AdError error);

    void onAdClicked();

    void onADS2SCallback(boolean success);

    void onVideoResume();

    void onVideoPause();
}
