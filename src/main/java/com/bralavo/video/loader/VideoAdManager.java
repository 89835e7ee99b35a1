/*
 * Process-wide singleton that VideoAd.playVideoAd fills with the ad and unit to play; each play
 * overwrites both, so the screen sees only the latest. Cache lookups open new DAOs over
 * DatabaseHelper on every call.
 */
package com.bralavo.video.loader;

import android.content.Context;

import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.model.AdData;
import com.bralavo.video.loader.cache.CacheEntry;
import com.bralavo.video.loader.cache.CacheEntryDao;
import com.bralavo.video.loader.cache.VideoCacheManager;

/**
 * Hands the ad being shown and its unit from VideoAd to the player screens, and gives them the
 * video cache.
 */
public class VideoAdManager {
    private static VideoAdManager instance;
    private final Context context;
    private AdData adData;
    private VideoAdUnit adUnit;

    private VideoAdManager(Context context) {
        // Application context, so the singleton keeps no Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context.
     */
    public static synchronized VideoAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoAdManager(context);
        }
        return instance;
    }

    public AdData getAdData() {
        return adData;
    }

    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    public VideoAdUnit getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(VideoAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    /**
     * The downloaded video of the app with this package, or null.
     */
    public CacheEntry getCacheEntry(String packageName) {
        return CacheEntryDao.from(DatabaseHelper.getInstance(context)).findByPackage(packageName);
    }

    /**
     * Drops an ad whose video failed to play from the unit's cache, so it is not offered again.
     */
    public void removeCache(AdData ad, String unitId) {
        // ad must not be null; removeAd deletes the whole row of the ad's package, so
        // getCacheEntry stops finding its file too.
        VideoCacheManager.from(DatabaseHelper.getInstance(context)).removeAd(ad.getId(), unitId);
    }
}
