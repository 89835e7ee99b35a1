/*
 * Runs on any thread; its finished flag lets only the first outcome, from run or from cancel,
 * reach the listener. The read loop checks that flag, and cancel also disconnects, so a cancel
 * stops the download at the next chunk or by breaking a waiting read. A partial download never
 * reaches path, because the temp file is renamed only after a full read.
 */
package com.bralavo.video.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one URL to a local path, streaming into a temporary file that is renamed once
 * complete. An existing file at the path counts as a success from cache. cancel() ends the task
 * with the timeout reason.
 */
public class DownloadTask implements Runnable {
    static final String TIME_OUT = "VIDEO DONWLOAD TIME_OUT";

    private final String url;
    private final String path;
    private DownloadListener listener;
    /**
     * Set once by whichever of success, failure or cancel comes first; compareAndSet decides the
     * winner.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Volatile so cancel on another thread sees the connection run opened.
     */
    private volatile HttpURLConnection connection;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (url == null || path == null) {
            fail("no video url");
            return;
        }
        File file = new File(path);
        // A file already at path is reported as a cache hit without being read.
        if (file.isFile()) {
            if (finished.compareAndSet(false, true) && listener != null) {
                listener.onDownloadSuccess(path, true);
            }
            return;
        }
        File temp = new File(path + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            int code = conn.getResponseCode();
            // For example a 404 ends the task with the reason "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                fail("HTTP " + code);
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!finished.get() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            // Losing here means cancel already reported the timeout, so the partial temp file is
            // dropped silently.
            if (!finished.compareAndSet(false, true)) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                // The flag is already taken, so fail would be a no-op; the listener is called
                // directly.
                if (listener != null) {
                    listener.onDownloadFailed("cannot write " + path);
                }
                return;
            }
            if (listener != null) {
                listener.onDownloadSuccess(path, false);
            }
        } catch (Exception e) {
            // When cancel's disconnect made the read throw, fail finds the flag set and reports
            // nothing more.
            temp.delete();
            fail(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Stops the download and reports it as timed out, unless it has already ended.
     */
    public void cancel() {
        if (finished.compareAndSet(false, true)) {
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
            if (listener != null) {
                listener.onDownloadFailed(TIME_OUT);
            }
        }
    }

    private void fail(String reason) {
        if (finished.compareAndSet(false, true) && listener != null) {
            listener.onDownloadFailed(reason);
        }
    }
}
