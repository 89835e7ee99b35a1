/*
 * Plain record that CacheEntryDao fills from a video_cache row and reads when storing one.
 */
package com.bralavo.video.loader.cache;

/**
 * A downloaded video: the local file of the app with this package, and when it was stored.
 */
public class CacheEntry {
    private String filePath;
    private String packageName;
    /**
     * Zero until set; written to the same timestamp column that VideoCacheManager.getAds sorts by.
     */
    private long timestamp;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
