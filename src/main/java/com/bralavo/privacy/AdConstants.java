package com.bralavo.privacy;

public final class AdConstants {
    /**
     * The SDK's one preferences file, under the three names the callers use.
     */
    public static final String PREF_NAME = "bralavo_sdk";
    public static final String PREFS_FILE = PREF_NAME;
    public static final String PREFS_NAME = PREF_NAME;

    /** Key of an app's settings JSON kept by SDK.init, followed by the app id. */
    public static final String KEY_SETTINGS = "settings_";

    public static final int AD_CHOICE_ON = 1;
    public static final int SWITCH_OFF = 0;

    private AdConstants() {
    }
}
