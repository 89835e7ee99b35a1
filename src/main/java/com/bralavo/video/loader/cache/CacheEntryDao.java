/*
 * Stateless wrapper over DatabaseHelper; each call asks it for a database. The table is shared
 * with VideoCacheManager and both key rows by package_name, so one row can hold a unit's ad JSON
 * and the downloaded file of that package.
 */
package com.bralavo.video.loader.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralavo.core.db.DatabaseHelper;

/**
 * The downloaded video files, one per app package, in the video_cache table.
 */
public class CacheEntryDao {
    private final DatabaseHelper helper;

    private CacheEntryDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static CacheEntryDao from(DatabaseHelper helper) {
        return new CacheEntryDao(helper);
    }

    /**
     * Stores the entry's file for its package, replacing the file recorded before.
     */
    public void insert(CacheEntry entry) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_path", entry.getFilePath());
        values.put("timestamp", entry.getTimestamp());
        // Update first: if saveAd already made the package's row, its file and timestamp are
        // filled in and its ad JSON is kept; only when no row matches is a new one inserted.
        if (db.update("video_cache", values, "package_name = ?",
                new String[]{entry.getPackageName()}) == 0) {
            values.put("package_name", entry.getPackageName());
            db.insert("video_cache", null, values);
        }
    }

    /**
     * The downloaded file of the package, or null when none is recorded.
     */
    public CacheEntry findByPackage(String packageName) {
        // Rows that only hold ad JSON have no file_path and are skipped.
        Cursor cursor = helper.getReadableDatabase().query("video_cache",
                new String[]{"file_path", "timestamp"},
                "package_name = ? AND file_path IS NOT NULL", new String[]{packageName},
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CacheEntry entry = new CacheEntry();
            entry.setPackageName(packageName);
            entry.setFilePath(cursor.getString(0));
            entry.setTimestamp(cursor.getLong(1));
            return entry;
        } finally {
            // Closed in finally so both return paths release the cursor.
            cursor.close();
        }
    }
}
