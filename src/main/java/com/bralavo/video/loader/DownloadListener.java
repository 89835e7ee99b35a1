/*
 * Called on the thread that runs the DownloadTask, or, for a cancel, on the thread calling cancel.
 */
package com.bralavo.video.loader;

/**
 * Result of a DownloadTask; exactly one of the two is called per task.
 */
public interface DownloadListener {
    /**
     * @param path    the local file
     * @param isCache true when the file was already there and nothing was downloaded
     */
    void onDownloadSuccess(String path, boolean isCache);

    void onDownloadFailed(String reason);
}
