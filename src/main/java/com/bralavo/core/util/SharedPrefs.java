/*
 * Reads and writes int values in a named, app-private preferences file.
 */
package com.bralavo.core.util;

import android.content.Context;

public final class SharedPrefs {

    private SharedPrefs() {
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        // apply updates memory at once and writes to disk asynchronously, so a following getInt
        // already sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
