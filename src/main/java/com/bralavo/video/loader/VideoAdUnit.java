/*
 * Built by VideoAd.playVideoAd and held by VideoAdManager; all fields but packageName are fixed at
 * construction.
 */
package com.bralavo.video.loader;

import com.bralavo.video.api.VideoAdListener;
import com.bralavo.video.api.VideoConfig;

/**
 * The unit being played: its id, display config, listener, and the value reported with the play
 * result. That value starts as the S2S query parameters and becomes the ad's package name once
 * playback fails.
 */
public class VideoAdUnit {
    private final String unitId;
    private final VideoConfig config;
    private final VideoAdListener listener;
    private String packageName;

    /**
     * config and listener may be null, since VideoAd passes whatever was set.
     */
    public VideoAdUnit(String unitId, VideoConfig config, VideoAdListener listener, String s2sParams) {
        this.unitId = unitId;
        this.config = config;
        this.listener = listener;
        // So until setPackageName, getPackageName returns text such as "userId=..." or null when
        // no user id was set.
        this.packageName = s2sParams;
    }

    public String getUnitId() {
        return unitId;
    }

    public VideoConfig getConfig() {
        return config;
    }

    /**
     * Same object as getConfig.
     */
    public VideoConfig getVideoConfig() {
        return getConfig();
    }

    public VideoAdListener getListener() {
        return listener;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
