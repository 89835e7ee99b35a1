/*
 * Static helpers for resource lookup by name, dp-to-pixel conversion, connectivity and permission
 * checks; getResourceId and dpToPx are aliases of getResId and dip2px.
 */
package com.bralavo.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Looks a resource up by name in the context's package; 0 when there is none.
     */
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceId(Context context, String name, String type) {
        return getResId(context, name, type);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 10 dp at density 2.625
        // gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static boolean isNetworkAvailable(Context context) {
        // True on any connected network, Wi-Fi or not.
        return DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE;
    }

    public static boolean hasPermission(String permission, Context context) {
        // Granted either to this app or to the calling process during an IPC.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
