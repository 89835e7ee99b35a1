/*
 * Wraps one ad's JSON object and reads every field from it on demand, so the object is the only
 * state. The constructor stamps loadTime only when it is absent. An ad read back through fromJson
 * therefore keeps its first arrival time, and isExpired measures from that time. Setters write
 * into the same object, so getJson and the caches that store it reflect them. Missing string keys
 * and JSON nulls read as null, while numeric and boolean getters fall back to defaults.
 */
package com.bralavo.core.model;

import com.bralavo.api.Ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad of the ad server's response. The ad's JSON object is kept as it came and every value
 * set later is written back into it, so getJson() is what the caches store and fromJson reads.
 * Keys are the getter's property name (getIconUrl reads "iconUrl").
 */
public class AdData implements Ad {
    /**
     * The caller's object itself is kept, so the loadTime stamp and the setters change that object
     * too.
     */
    private final JSONObject json;

    public AdData(JSONObject json) {
        this.json = json;
        // Skipping an existing loadTime keeps the stored arrival time when a cached ad is
        // reloaded.
        if (!json.has("loadTime")) {
            put("loadTime", System.currentTimeMillis());
        }
    }

    public static AdData fromJson(String json) throws JSONException {
        return new AdData(new JSONObject(json));
    }

    public String getJson() {
        return json.toString();
    }

    private String str(String key) {
        // isNull is true both for a missing key and for JSON null, so both give null rather than a
        // string.
        return json.isNull(key) ? null : json.optString(key);
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // org.json rejects NaN and infinite numbers; the failure is rethrown unchecked, naming
            // the key.
            throw new IllegalArgumentException(key, e);
        }
    }

    @Override
    public String getId() {
        return str("id");
    }

    @Override
    public String getPackageName() {
        return str("packageName");
    }

    @Override
    public String getTitle() {
        return str("title");
    }

    @Override
    public String getBody() {
        return str("body");
    }

    @Override
    public String getCta() {
        return str("cta");
    }

    @Override
    public String getIconUrl() {
        return str("iconUrl");
    }

    @Override
    public String getImageUrl() {
        return str("imageUrl");
    }

    @Override
    public String getClickUrl() {
        return str("clickUrl");
    }

    @Override
    public double getRating() {
        // 0 when the key is missing or not a number.
        return json.optDouble("rating", 0);
    }

    public void setRating(double rating) {
        put("rating", rating);
    }

    @Override
    public String getAppSize() {
        return str("appSize");
    }

    @Override
    public int getNativeType() {
        // optInt gives 0 when absent.
        return json.optInt("nativeType");
    }

    @Override
    public String getAdChoiceIconUrl() {
        return str("adChoiceIconUrl");
    }

    public String getVideoUrl() {
        return str("videoUrl");
    }

    /**
     * The video's frame size as "WIDTHxHEIGHT", e.g. "1280x720".
     */
    public String getVideoSize() {
        return str("videoSize");
    }

    public String getTrackingId() {
        return str("trackingId");
    }

    public String getTrackingSource() {
        return str("trackingSource");
    }

    public String getSubId() {
        return str("subId");
    }

    /**
     * 99 marks an ad that is not to be shown.
     */
    public int getStatus() {
        return json.optInt("status");
    }

    /**
     * How many ads the slot's cache keeps once this ad is stored.
     */
    public int getCacheCount() {
        // Defaults to 1 when the server sends no count.
        return json.optInt("cacheCount", 1);
    }

    /**
     * Whether the ad's images are preloaded when it arrives.
     */
    public boolean shouldCache() {
        // Defaults to preloading when the key is absent.
        return json.optBoolean("shouldCache", true);
    }

    public void setLoadType(int loadType) {
        put("loadType", loadType);
    }

    /**
     * When the ad arrived (ms); stored with the ad.
     */
    public long getLoadTime() {
        return json.optLong("loadTime");
    }

    /**
     * "expireTime" is the ad's lifetime in ms from its load time; 0 or absent means it does not
     * expire.
     */
    public boolean isExpired() {
        long expireTime = json.optLong("expireTime");
        // E.g. loadTime 1000 and expireTime 500: at time 1600, 600 > 500, so the ad is expired; at
        // 1500 the difference equals 500, so it is not.
        return expireTime > 0 && System.currentTimeMillis() - getLoadTime() > expireTime;
    }
}
