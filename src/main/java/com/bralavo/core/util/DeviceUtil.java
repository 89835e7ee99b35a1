/*
 * Static device queries: a random UUID, a connection type code, the screen width and the system
 * bar heights. getNetworkType folds every connected non-Wi-Fi network into one code. ResourceUtil
 * compares against NETWORK_NONE, which is package-visible for that reason. Bar heights are looked
 * up as framework dimen resources and come back as 0 when the platform defines none.
 */
package com.bralavo.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public final class DeviceUtil {
    static final int NETWORK_NONE = 0;
    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_WIFI = 9;

    private DeviceUtil() {
    }

    public static UUID newUuid() {
        return UUID.randomUUID();
    }

    /**
     * NETWORK_WIFI (9) on Wi-Fi, NETWORK_MOBILE for any other connected network, NETWORK_NONE
     * without a connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as no connection.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, which here yields 0 px.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
