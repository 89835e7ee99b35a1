/*
 * Collects query parameters in insertion order, builds a GET URL against the server's ads endpoint
 * and runs it, either on the background executor or inline. A 200 answer is parsed into a
 * CampaignResponse, its token is saved per unit in the database, and the result is posted to the
 * main thread. Any other status or exception posts a failure with the server text or the exception
 * message. The cancelled flag may be set from another thread while the job runs, and it only
 * silences logging.
 */
package com.bralavo.core.common;

import android.content.Context;

import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.TokenStore;
import com.bralavo.core.model.CampaignResponse;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.thread.BackgroundExecutor;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ads request of a unit: init(), the setters, then send(). The server's answer reaches the
 * LoadCallback on the main thread, and the token it carries is stored for the unit's next request.
 * A cancelled request is one whose errors the caller keeps quiet: its failure still reaches the
 * callback (which resets what it must and decides whether to tell anyone), but is not logged here.
 */
public class AdRequest {
    private static final String TAG = "AdRequest";
    private final Context context;
    private final String unitId;
    private final boolean preload;
    /**
     * LinkedHashMap keeps the URL parameters in the order they were first set; setting a key again
     * overwrites its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private LoadCallback callback;
    /**
     * Volatile because setCancelled may run on another thread while the job reads the flag in its
     * catch.
     */
    private volatile boolean cancelled;

    public AdRequest(Context context, String unitId, boolean preload) {
        // Only the application context is held, since the job and the token store may outlive the
        // caller's activity.
        this.context = context.getApplicationContext();
        this.unitId = unitId;
        this.preload = preload;
        init();
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the parameters afresh with the unit.
     */
    public void init() {
        // Clearing drops every setter's value, so call init before the setters.
        params.clear();
        params.put("unitId", unitId);
        params.put("preload", preload ? "1" : "0");
    }

    public void setAdType(String adType) {
        params.put("adType", adType);
    }

    public void setOffset(int offset) {
        params.put("offset", String.valueOf(offset));
    }

    public void setLimit(int limit) {
        params.put("limit", String.valueOf(limit));
    }

    public void setPageSize(int pageSize) {
        params.put("pageSize", String.valueOf(pageSize));
    }

    public void setLoadType(int loadType) {
        params.put("loadType", String.valueOf(loadType));
    }

    public void setRecentIds(String recentIds) {
        params.put("recentIds", recentIds);
    }

    public void setToken(String token) {
        params.put("token", token);
    }

    public void setSource(String source) {
        params.put("source", source);
    }

    public void setExtraData(String extraData) {
        params.put("extraData", extraData);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Sends the request on the background executor when async, else on the calling thread (which
     * must not be the main thread).
     */
    public void send(boolean async) {
        // The URL is fixed here, on the caller's thread; setters called after send do not change
        // it.
        final String url = buildUrl();
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.Response response = HttpUtil.get(url);
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        deliverFailure(response.text());
                        return;
                    }
                    CampaignResponse result = new CampaignResponse(new JSONObject(response.text()));
                    // The token is saved before delivery, so a request the callback starts already
                    // finds it stored.
                    if (result.getToken() != null) {
                        TokenStore.of(DatabaseHelper.getInstance(context)).save(unitId, result.getToken());
                    }
                    deliverSuccess(result);
                } catch (Exception e) {
                    if (!cancelled) {
                        Logger.e(TAG, "request failed: " + url, e);
                    }
                    // Parse and database errors also end here, as failures carrying the exception
                    // message, or "null" when it has none.
                    deliverFailure(String.valueOf(e.getMessage()));
                }
            }
        };
        if (async) {
            BackgroundExecutor.getInstance().execute(job);
        } else {
            job.run();
        }
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(HttpUtil.server()).append("ads");
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are skipped, so setToken(null) leaves the key out; the first kept
            // parameter gets '?' and the rest get '&'.
            if (param.getValue() == null) {
                continue;
            }
            // Example: unitId, preload and adType set in that order give
            // ads?unitId=…&preload=…&adType=…, each value passed through StringUtils.encode.
            url.append(separator).append(param.getKey()).append('=').append(StringUtils.encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private void deliverSuccess(final CampaignResponse result) {
        SdkContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // callback is used without a null check, so setCallback must come before send.
                callback.onSuccess(result);
            }
        });
    }

    private void deliverFailure(final String reason) {
        SdkContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(reason);
            }
        });
    }
}
