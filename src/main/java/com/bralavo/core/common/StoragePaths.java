/*
 * Holds the fixed external-storage path for ad videos, computed once when the class loads.
 */
package com.bralavo.core.common;

import android.os.Environment;

/**
 * Where the SDK keeps its files on shared storage.
 */
public final class StoragePaths {
    /** Downloaded ad videos, ending in "/". */
    public static final String VIDEO_DIR = Environment.getExternalStorageDirectory().getPath() + "/bralavo/video/";

    private StoragePaths() {
    }
}
