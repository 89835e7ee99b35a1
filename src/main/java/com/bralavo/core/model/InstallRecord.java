/*
 * Immutable value holding an ad id, its app's package name and a timestamp, all fixed at
 * construction and exposed through getters only; nothing here checks or alters them.
 */
package com.bralavo.core.model;

/**
 * An ad whose app was found installed, queued for the install report.
 */
public class InstallRecord {
    private final String id;
    private final String packageName;
    private final long timestamp;

    public InstallRecord(String id, String packageName, long timestamp) {
        this.id = id;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
