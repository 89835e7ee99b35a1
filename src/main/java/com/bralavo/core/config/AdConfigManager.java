/*
 * Reads the app's settings JSON from the preferences file that SDK.init writes, keyed by the
 * settings prefix plus the app id. get wraps the result as an AdConfig, and AdCacheManager calls
 * loadSettings for unit settings.
 */
package com.bralavo.core.config;

import android.content.Context;

import com.bralavo.privacy.AdConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an app's settings JSON that SDK.init kept.
 */
public final class AdConfigManager {
    private final Context context;

    private AdConfigManager(Context context) {
        this.context = context;
    }

    public static AdConfigManager from(Context context) {
        return new AdConfigManager(context);
    }

    public AdConfig get(String appId) {
        return new AdConfig(loadSettings(context, appId));
    }

    /**
     * The app's settings, or an empty object when none were kept. SDK.init keeps only settings
     * that parse.
     */
    static JSONObject loadSettings(Context context, String appId) {
        String json = context.getSharedPreferences(AdConstants.PREFS_FILE, Context.MODE_PRIVATE)
                .getString(AdConstants.KEY_SETTINGS + appId, null);
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // A stored value that does not parse stops the caller with an unchecked exception
                // instead of falling back to defaults.
                throw new IllegalStateException(e);
            }
        }
        // With nothing stored, every opt lookup on the result returns its default.
        return new JSONObject();
    }
}
