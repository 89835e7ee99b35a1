/*
 * Process-wide singleton that answers whether data may be uploaded, from the level SDK keeps.
 */
package com.bralavo.core.common;

import android.content.Context;

import com.bralavo.api.SDK;

public final class PrivacyManager {
    private static PrivacyManager instance;
    private final Context context;

    private PrivacyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyManager(context);
        }
        return instance;
    }

    /**
     * False only when the user refused data upload (level 3).
     */
    public boolean canUploadData() {
        // A level of 0, meaning no choice has been made yet, also returns true.
        return SDK.getUploadDataLevel(context) != 3;
    }
}
