/*
 * Holds SDK-wide state in one eagerly created singleton, filled by init and read through static
 * and instance getters. Until init runs, isInstalled returns false and getAppContext returns null.
 * Install records collect in a static list through record, and flush drains that list to
 * StatsReporter in one batch.
 */
package com.bralavo.privacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.bralavo.core.model.InstallRecord;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.report.StatsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide SDK state: whether SDK.init succeeded, the app context, id and key, the main-thread
 * handler, and the queue of ads found already installed.
 */
public final class SdkContext {
    /** Report event for ads whose app is already installed. */
    private static final int EVENT_INSTALLED = 1004711;
    private static final SdkContext INSTANCE = new SdkContext();
    /**
     * Static and guarded by its own monitor in record and flush, so any thread may add to it.
     */
    private static final List<InstallRecord> INSTALL_QUEUE = new ArrayList<>();

    /**
     * Bound to the main looper when the class loads, so posts from background threads still run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Slot id to ad type, written under its own lock; a repeated slot id replaces the earlier
     * type.
     */
    private final Map<String, Integer> adTypes = new HashMap<>();
    private volatile boolean initialized;
    private volatile Context appContext;
    private volatile String appId;
    private volatile String appKey;

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE.initialized;
    }

    /**
     * Called by SDK.init once the server accepted the app.
     */
    public void init(Context context, String appId, String appKey) {
        this.appContext = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        // Written last: a thread that reads initialized as true through the volatile field also
        // sees the context, id and key written before it.
        this.initialized = true;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Context getContext() {
        return getAppContext();
    }

    public String getAppId() {
        return appId;
    }

    public void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public void runOnMainThread(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    public static boolean isInstalled(String packageName) {
        Context context = INSTANCE.appContext;
        // Before init there is no context, so every package counts as not installed.
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<InstallRecord> getInstallQueue() {
        return INSTALL_QUEUE;
    }

    public static void record(InstallRecord record) {
        synchronized (INSTALL_QUEUE) {
            INSTALL_QUEUE.add(record);
        }
    }

    /**
     * Reports every queued install to the server and empties the queue.
     */
    public void flush() {
        List<InstallRecord> records;
        synchronized (INSTALL_QUEUE) {
            // Copying and clearing under the lock lets reporting run outside it; records added
            // meanwhile wait for the next flush.
            records = new ArrayList<>(INSTALL_QUEUE);
            INSTALL_QUEUE.clear();
        }
        for (InstallRecord record : records) {
            StatsReporter.report(EVENT_INSTALLED, "id=" + StringUtils.encode(record.getId())
                    + "&pkg=" + StringUtils.encode(record.getPackageName())
                    + "&time=" + record.getTimestamp());
        }
    }

    public void setAdType(String slotId, int adType) {
        synchronized (adTypes) {
            adTypes.put(slotId, adType);
        }
    }
}
