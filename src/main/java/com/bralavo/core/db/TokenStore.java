/*
 * Keeps each slot's server token both in the token table and in an in-memory map. getToken reads
 * only the map, so after construction it returns null until refresh loads the table or save writes
 * that slot. save updates the table and the map together so they agree.
 */
package com.bralavo.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The token the ad server returned with the last ads response of each slot. refresh() reads the
 * stored tokens; getToken answers from what was read.
 */
public class TokenStore {
    private final DatabaseHelper helper;
    private final Map<String, String> tokens = new HashMap<>();

    private TokenStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static TokenStore of(DatabaseHelper helper) {
        return new TokenStore(helper);
    }

    public void refresh() {
        // Cleared first so that slots no longer in the table do not linger in the map.
        tokens.clear();
        Cursor cursor = helper.getReadableDatabase().query("token", new String[]{"slot", "token"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                tokens.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    public String getToken(String slot) {
        return tokens.get(slot);
    }

    public void save(String slot, String token) {
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("token", token);
        // Replace on the slot primary key keeps one token per slot.
        helper.getWritableDatabase().insertWithOnConflict("token", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        tokens.put(slot, token);
    }
}
