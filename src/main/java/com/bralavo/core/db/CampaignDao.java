/*
 * Caches splash ads per slot in the campaign table and caps each slot at the count kept in
 * campaign_count. insert and setCount both call trim after writing, so the cap applies whether an
 * ad arrives or the limit changes. When a slot has no count row, nothing is deleted. query returns
 * only rows whose installed flag is still 0, newest _id first. markInstalled sets that flag but
 * keeps the row, so marked rows still take up places in the slot's count.
 */
package com.bralavo.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralavo.core.model.AdData;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash ad cache. Each slot keeps at most its count of ads (the newest); an ad marked
 * installed is no longer returned.
 */
public class CampaignDao {
    private final DatabaseHelper helper;

    private CampaignDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static CampaignDao of(DatabaseHelper helper) {
        return new CampaignDao(helper);
    }

    /**
     * Up to n ads of the slot not marked installed, newest first.
     */
    public List<AdData> query(String slot, int n) {
        List<AdData> ads = new ArrayList<>();
        // _id is AUTOINCREMENT, so ordering by it descending gives newest first; the row limit n
        // is passed as text.
        Cursor cursor = helper.getReadableDatabase().query("campaign", new String[]{"ad_json"},
                "slot = ? AND installed = 0", new String[]{slot}, null, null, "_id DESC",
                String.valueOf(n));
        try {
            while (cursor.moveToNext()) {
                try {
                    ads.add(AdData.fromJson(cursor.getString(0)));
                } catch (JSONException e) {
                    // rows are written from AdData.getJson(), so they parse
                    throw new IllegalStateException(e);
                }
            }
        } finally {
            cursor.close();
        }
        return ads;
    }

    public void insert(AdData ad, String slot) {
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("ad_id", ad.getId());
        values.put("ad_json", ad.getJson());
        helper.getWritableDatabase().insert("campaign", null, values);
        // Trimming right after each insert holds the slot at its count; e.g. with count 2 and rows
        // 5 and 6, inserting row 7 deletes row 5.
        trim(slot);
    }

    public void setCount(String slot, int n) {
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("count", n);
        // CONFLICT_REPLACE on the slot primary key turns this into an upsert, so each slot has one
        // count row.
        helper.getWritableDatabase().insertWithOnConflict("campaign_count", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        trim(slot);
    }

    public void markInstalled(String id, String slot) {
        ContentValues values = new ContentValues();
        values.put("installed", 1);
        // Limited to this slot, so the same ad id cached in another slot stays visible there.
        helper.getWritableDatabase().update("campaign", values, "ad_id = ? AND slot = ?",
                new String[]{id, slot});
    }

    /**
     * Deletes the slot's ads beyond the newest count of them.
     */
    private void trim(String slot) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("campaign_count", new String[]{"count"}, "slot = ?", new String[]{slot},
                null, null, null);
        try {
            // No count row for the slot means no limit, so nothing is deleted.
            if (!cursor.moveToFirst()) {
                return;
            }
            // Keeps the newest count rows by _id, marked installed or not; SQLite treats a
            // negative LIMIT as no limit, so a negative count is clamped to 0, which deletes every
            // row of the slot.
            db.execSQL("DELETE FROM campaign WHERE slot = ? AND _id NOT IN (SELECT _id FROM campaign"
                    + " WHERE slot = ? ORDER BY _id DESC LIMIT ?)",
                    new Object[]{slot, slot, Math.max(cursor.getInt(0), 0)});
        } finally {
            cursor.close();
        }
    }
}
