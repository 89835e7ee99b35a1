/*
 * Process-wide singleton that rereads the current app's stored settings on every get and wraps one
 * unit's object in a CachedAd.
 */
package com.bralavo.core.config;

import android.content.Context;

import com.bralavo.privacy.SdkContext;

import org.json.JSONObject;

/**
 * Per-unit settings from the initialised app's settings JSON.
 */
public final class AdCacheManager {
    private static AdCacheManager instance;
    private final Context context;

    private AdCacheManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheManager(context);
        }
        return instance;
    }

    /**
     * A unit the settings do not name gets the defaults of CachedAd.
     */
    public CachedAd get(String unitId, int adType) {
        // Reads the settings stored for SdkContext's app id; missing settings or a missing "units"
        // object leave every unit on the defaults.
        JSONObject units = AdConfigManager.loadSettings(context, SdkContext.getInstance().getAppId())
                .optJSONObject("units");
        JSONObject unit = units == null ? null : units.optJSONObject(unitId);
        // Example: with {"units":{"u1":{"pageSize":5}}}, unit u1 gets pageSize 5 and count -2, and
        // unit u2 gets pageSize 10.
        return new CachedAd(unit == null ? new JSONObject() : unit);
    }

    public CachedAd getCachedAd(String unitId, int adType) {
        return get(unitId, adType);
    }
}
