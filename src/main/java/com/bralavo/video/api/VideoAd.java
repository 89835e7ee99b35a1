/*
 * Wraps one unit's loader and turns its load events into calls on the publisher's VideoAdListener.
 * playVideoAd copies the cached ad and a VideoAdUnit into the VideoAdManager singleton, and the
 * player screen it starts reads them from there. Config, listener and user id therefore have to be
 * set before playVideoAd to reach that playback.
 */
package com.bralavo.video.api;

import android.app.Activity;
import android.content.Intent;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.StringUtils;
import com.bralavo.video.loader.VideoAdLoader;
import com.bralavo.video.loader.VideoAdManager;
import com.bralavo.video.loader.VideoAdUnit;
import com.bralavo.video.ui.VideoADActivity;
import com.bralavo.video.ui.VideoADDialogActivity;

import java.util.List;

/**
 * Rewarded video ad of one unit: loads and caches a video through VideoAdLoader, and plays the
 * cached one in VideoADActivity (show mode 1) or VideoADDialogActivity.
 */
public class VideoAd {
    private final Activity activity;
    private final String unitId;
    private final VideoAdLoader loader;
    /**
     * The default config has show mode 0, so playVideoAd opens the dialog screen unless setConfig
     * changes it.
     */
    private VideoConfig config = new VideoConfig();
    private VideoAdListener listener;
    /** Query parameters of the server-to-server reward call, such as "userId=abc". */
    private String s2sParams;

    public VideoAd(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
        loader = new VideoAdLoader(activity, unitId);
        loader.resetAdType();
        // The callbacks read the listener field when they fire, so setListener works before or
        // after loadAd; with no listener the event is dropped. Fill and click events are not
        // forwarded.
        loader.setAdListener(new AdListener() {
            @Override
            public void onAdfilled() {
            }

            @Override
            public void onLoadError(AdError error) {
                if (listener != null) {
                    listener.onAdError(error);
                }
            }

            @Override
            public void onAdLoaded(List<Ad> ads) {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
            }

            @Override
            public void onAdClickEnd(Ad ad) {
            }
        });
    }

    public void setConfig(VideoConfig config) {
        this.config = config;
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loader.loadAd();
    }

    public void setUserId(String userId) {
        // Replaces any earlier parameters; the user id is encoded, the "userId=" part is not.
        s2sParams = "userId=" + StringUtils.encode(userId);
    }

    /**
     * True when an unexpired ad of this unit is cached and its video file is on disk.
     */
    public boolean isVideoAdReady() {
        return loader.getCachedAd() != null;
    }

    /**
     * Hands the cached ad and this unit to VideoAdManager and opens the player. Does nothing when
     * no ad is ready.
     */
    public void playVideoAd() {
        AdData ad = loader.getCachedAd();
        if (ad == null) {
            return;
        }
        VideoAdManager manager = VideoAdManager.getInstance(activity);
        manager.setAdData(ad);
        manager.setAdUnit(new VideoAdUnit(unitId, config, listener, s2sParams));
        // A null config or any mode but 1, such as the default 0, picks the dialog screen.
        Class<?> screen = config != null && config.getShowMode() == 1
                ? VideoADActivity.class : VideoADDialogActivity.class;
        // Started from the caller's Activity, so no new-task flag is needed.
        activity.startActivity(new Intent(activity, screen));
    }
}
