/*
 * Static checks on external storage (mounted, writable, enough free space) plus the app's cache
 * path. getCacheDir takes its context from SdkContext rather than from a parameter.
 */
package com.bralavo.core.util;

import android.os.Environment;
import android.os.StatFs;

import com.bralavo.privacy.SdkContext;

import java.io.File;

public final class PathUtil {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; hasStorageSpace requires strictly more than this.
     */
    private static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    private PathUtil() {
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canWriteStorage() {
        File dir = Environment.getExternalStorageDirectory();
        return dir != null && dir.canWrite();
    }

    public static boolean hasStorageSpace() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() > MIN_FREE_BYTES;
        } catch (Exception e) {
            // Any failure, such as a path StatFs cannot read, is reported as no space.
            return false;
        }
    }

    /**
     * The app's cache directory, ending in "/".
     */
    public static String getCacheDir() {
        return SdkContext.getInstance().getAppContext().getCacheDir().getAbsolutePath() + "/";
    }
}
