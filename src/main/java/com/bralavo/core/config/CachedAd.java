/*
 * Immutable snapshot of one unit's settings object. The constructor reads every field once with
 * opt lookups, so a missing key takes its default.
 */
package com.bralavo.core.config;

import org.json.JSONObject;

/**
 * One unit's settings. Missing values let a load run: count and requestOffset default to -2, the
 * loaders' DEFAULT sentinels, and timeout to 0, which the video loader reads as one hour.
 */
public final class CachedAd {
    private static final int DEFAULT = -2;
    private final int pageSize;
    private final int count;
    private final boolean wifiOnly;
    private final int requestOffset;
    private final long timeout;
    private final boolean videoCached;
    private final boolean canClose;
    private final int viewClickable;

    CachedAd(JSONObject unit) {
        // Defaults to 10 and is always sent by AdLoader as pageSize.
        pageSize = unit.optInt("pageSize", 10);
        count = unit.optInt("count", DEFAULT);
        wifiOnly = unit.optBoolean("wifiOnly", false);
        requestOffset = unit.optInt("requestOffset", DEFAULT);
        timeout = unit.optLong("timeout", 0L);
        // videoCached, canClose and viewClickable default to enabled: true, true and 1.
        videoCached = unit.optBoolean("videoCached", true);
        canClose = unit.optBoolean("canClose", true);
        viewClickable = unit.optInt("viewClickable", 1);
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCount() {
        return count;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public int getRequestOffset() {
        return requestOffset;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isVideoCached() {
        return videoCached;
    }

    public boolean canClose() {
        return canClose;
    }

    public int getViewClickable() {
        return viewClickable;
    }
}
