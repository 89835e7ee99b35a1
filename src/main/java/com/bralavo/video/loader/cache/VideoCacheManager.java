/*
 * Stateless wrapper over DatabaseHelper that shares video_cache with CacheEntryDao, one row per
 * package. Ads enter through saveAd, come back as parsed AdData from getAds, and leave through
 * removeAd, which finds them by reading getAds. Rows are matched by package for writes and by unit
 * for reads.
 */
package com.bralavo.video.loader.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The video ads loaded for each unit, stored as their JSON in the video_cache table beside the
 * downloaded file of the same package.
 */
public class VideoCacheManager {
    static final String TAG = "VideoCacheManager";
    private final DatabaseHelper helper;

    private VideoCacheManager(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static VideoCacheManager from(DatabaseHelper helper) {
        return new VideoCacheManager(helper);
    }

    /**
     * Keeps the ad for the unit, in the row of its package.
     */
    public void saveAd(AdData ad, String unitId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unit_id", unitId);
        values.put("ad_json", ad.getJson());
        // On update only unit_id and ad_json change, so the row keeps its old timestamp and place
        // in getAds order; a second unit saving the same package takes the row over.
        if (db.update("video_cache", values, "package_name = ?",
                new String[]{ad.getPackageName()}) == 0) {
            values.put("package_name", ad.getPackageName());
            values.put("timestamp", ad.getLoadTime());
            db.insert("video_cache", null, values);
        }
    }

    /**
     * The unit's ads, oldest first.
     */
    public List<AdData> getAds(String unitId) {
        List<AdData> ads = new ArrayList<>();
        // Rows holding only a downloaded file lack ad_json and are skipped; CacheEntryDao.insert
        // also rewrites timestamp, which can move an ad in this order.
        Cursor cursor = helper.getReadableDatabase().query("video_cache", new String[]{"ad_json"},
                "unit_id = ? AND ad_json IS NOT NULL", new String[]{unitId},
                null, null, "timestamp ASC");
        try {
            while (cursor.moveToNext()) {
                // Caught per row, so one unreadable JSON is logged and skipped instead of losing
                // the unit's other ads.
                try {
                    ads.add(AdData.fromJson(cursor.getString(0)));
                } catch (Exception e) {
                    Logger.e(TAG, "bad cached ad", e);
                }
            }
        } finally {
            cursor.close();
        }
        return ads;
    }

    /**
     * Drops the unit's ad with this id, together with the row of its package.
     */
    public void removeAd(String adId, String unitId) {
        // Deletes by the stored ad's package, not its id; a null adId matches nothing. The video
        // file on disk is not touched.
        for (AdData ad : getAds(unitId)) {
            if (adId != null && adId.equals(ad.getId())) {
                helper.getWritableDatabase().delete("video_cache",
                        "package_name = ? AND unit_id = ?",
                        new String[]{ad.getPackageName(), unitId});
            }
        }
    }

    /**
     * Records the unit's load status on its cached rows.
     */
    public void updateLoadType(String unitId, int loadType) {
        ContentValues values = new ContentValues();
        values.put("load_type", loadType);
        // A unit with no rows leaves the table unchanged.
        helper.getWritableDatabase().update("video_cache", values, "unit_id = ?",
                new String[]{unitId});
    }
}
