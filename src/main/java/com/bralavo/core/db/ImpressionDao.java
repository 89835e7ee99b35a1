/*
 * Records per slot the ads kept by the last load and reads their ids back as numbers. clear
 * empties the table for all slots at once. insert adds one row per record without checking for
 * duplicates. exists tells whether an ad id was recorded for a slot, and getRecentIds returns ids
 * in insertion order, dropping any that do not parse as a long.
 */
package com.bralavo.core.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavo.core.model.ImpressionRecord;

import java.util.Arrays;

/**
 * The ads kept by the last load: cleared when a load's results are recorded, and sent back to the
 * server with the next request of the slot.
 */
public class ImpressionDao {
    private final DatabaseHelper helper;

    private ImpressionDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static ImpressionDao of(DatabaseHelper helper) {
        return new ImpressionDao(helper);
    }

    public void clear() {
        // A null where clause deletes every row, across all slots.
        helper.getWritableDatabase().delete("impression", null, null);
    }

    public boolean exists(String id, String slot) {
        Cursor cursor = helper.getReadableDatabase().query("impression", new String[]{"_id"},
                "ad_id = ? AND slot = ?", new String[]{id, slot}, null, null, null);
        try {
            // moveToFirst is true when at least one row matches.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void insert(ImpressionRecord record, String slot) {
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("ad_id", record.getId());
        values.put("unit_id", record.getUnitId());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        values.put("is_new", record.isNew() ? 1 : 0);
        values.put("status", record.getStatus());
        values.put("timestamp", record.getTimestamp());
        helper.getWritableDatabase().insert("impression", null, values);
    }

    /**
     * The numeric ids recorded for the slot, oldest first.
     */
    public long[] getRecentIds(String slot) {
        Cursor cursor = helper.getReadableDatabase().query("impression", new String[]{"ad_id"},
                "slot = ?", new String[]{slot}, null, null, "_id");
        try {
            // Sized for every row; ids that fail to parse leave trailing slots unused, which
            // copyOf cuts off. E.g. rows "12", "x", "40" fill 12 and 40, so n is 2 and the result
            // is [12, 40].
            long[] ids = new long[cursor.getCount()];
            int n = 0;
            while (cursor.moveToNext()) {
                try {
                    ids[n] = Long.parseLong(cursor.getString(0));
                    // n advances only on a successful parse, so parsed ids stay contiguous.
                    n++;
                } catch (NumberFormatException e) {
                    // ids that are not numbers cannot be sent
                }
            }
            return Arrays.copyOf(ids, n);
        } finally {
            cursor.close();
        }
    }
}
