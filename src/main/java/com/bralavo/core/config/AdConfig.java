/*
 * Wraps the app-wide settings JSON that AdConfigManager.get reads.
 */
package com.bralavo.core.config;

import org.json.JSONObject;

/**
 * App-wide settings.
 */
public final class AdConfig {
    /** One hour, when the server sets no cache lifetime. */
    private static final long DEFAULT_CACHE_TTL = 3600000L;
    private final long cacheTtl;

    AdConfig(JSONObject settings) {
        // A missing key, or no stored settings at all, gives 3600000 ms.
        this.cacheTtl = settings.optLong("cacheTtl", DEFAULT_CACHE_TTL);
    }

    /**
     * How long loaded ads stay usable, in ms.
     */
    public long getCacheTtl() {
        return cacheTtl;
    }
}
