/*
 * Sends event reports as GET requests on the background executor and returns at once. The URL is
 * the server base plus report, the event code and params appended as they are, so params must
 * already be an encoded query string, e.g. built with StringUtils.encode. Only status 200 counts
 * as success; other codes and exceptions are logged with the URL.
 */
package com.bralavo.core.util.report;

import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.thread.BackgroundExecutor;

import java.net.HttpURLConnection;

/**
 * Sends an event to the ad server's report endpoint in the background; failures are only logged.
 */
public final class StatsReporter {
    private static final String TAG = "StatsReporter";

    private StatsReporter() {
    }

    public static void report(int event, String params) {
        // Built on the caller's thread; final so the runnable can capture it.
        final String url = HttpUtil.server() + "report?event=" + event + "&" + params;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.Response response = HttpUtil.get(url);
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        Logger.e(TAG, "report failed " + response.code + ": " + url);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "report failed: " + url, e);
                }
            }
        });
    }
}
