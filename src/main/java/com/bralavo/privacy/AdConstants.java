/*
 * Shared constants of the SDK: one preferences file name under two aliases, the prefix of per-app
 * settings keys, and two integer switch values.
 */
package com.bralavo.privacy;

public final class AdConstants {
    /**
     * The SDK's one preferences file, under the two names the callers use.
     */
    public static final String PREFS_FILE = "bralavo_sdk";
    public static final String PREF_NAME = PREFS_FILE;

    /** Key of an app's settings JSON kept by SDK.init, followed by the app id. */
    public static final String KEY_SETTINGS = "settings_";

    public static final int AD_CHOICE_ON = 1;
    public static final int SWITCH_OFF = 0;

    private AdConstants() {
    }
}
