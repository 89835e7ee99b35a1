/*
 * Wraps an AdPresenter created for one unit, ad and the video ad type, and adds video-only calls.
 * Reports go to StatsReporter with a query string built from the type, unit and ad id. requestS2S
 * does its HTTP GET on BackgroundExecutor and returns to the main thread through SdkContext's
 * handler, so callbacks may touch views. setMute changes the device's music stream, not just this
 * player.
 */
package com.bralavo.video.load;

import android.content.Context;
import android.media.AudioManager;

import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.api.AdListener;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.report.StatsReporter;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.privacy.SdkContext;

import java.net.HttpURLConnection;

/**
 * Presenter of the video ad being shown: reports its impression and play start, opens its click
 * URL, makes the server-to-server reward call and mutes or unmutes the music stream.
 */
public class VideoAdLoader {
    static final int EVENT_PLAY_START = 1004710;
    /** The video ad type, as the video loader sends it. */
    static final int AD_TYPE = 94;

    private final String unitId;
    private final Context context;
    private final AdData ad;
    private final AdPresenter presenter;

    public VideoAdLoader(String unitId, Context context, AdData ad) {
        this.unitId = unitId;
        // Keeps only the application context, so the loader holds no Activity once the screen
        // closes.
        this.context = context.getApplicationContext();
        this.ad = ad;
        this.presenter = new AdPresenter(unitId, this.context, AD_TYPE);
    }

    public void setAdListener(AdListener adListener) {
        presenter.setAdListener(adListener);
    }

    /**
     * Gives "type=94&unitId=" plus the encoded unit id, then "&adId=" plus the encoded ad id.
     */
    private String adParams() {
        return "type=" + AD_TYPE + "&unitId=" + StringUtils.encode(unitId)
                + "&adId=" + StringUtils.encode(ad.getId());
    }

    /**
     * The click: opens the ad's click URL, between onAdClickStart and onAdClickEnd.
     */
    public void startDownload() {
        presenter.click(ad);
    }

    public void reportImpression() {
        presenter.reportImpression(ad);
    }

    public void reportPlayStart() {
        StatsReporter.report(EVENT_PLAY_START, adParams());
    }

    /**
     * GET {@code <server>s2s?unitId=..&<params>} off the main thread; 200 calls success, anything
     * else failed, on the main thread.
     */
    public void requestS2S(String unitId, String params, final S2SCallback callback) {
        // params is appended as given, so its values must already be encoded, as VideoAd.setUserId
        // does.
        final String url = HttpUtil.server() + "s2s?unitId=" + StringUtils.encode(unitId) + "&" + params;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String reason;
                try {
                    HttpUtil.Response response = HttpUtil.get(url);
                    // Null reason means success; any other code gives a reason such as "404 "
                    // followed by the response text.
                    reason = response.code == HttpURLConnection.HTTP_OK ? null : response.code + " " + response.text();
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null", so an exception never
                    // leaves reason null and is never reported as success.
                    reason = String.valueOf(e.getMessage());
                }
                // reason is assigned in two branches, so a final copy is needed for the inner
                // Runnable to capture.
                final String failure = reason;
                SdkContext.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.success();
                        } else {
                            callback.failed(failure);
                        }
                    }
                });
            }
        });
    }

    public void setMute(boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Flags 0 shows no volume panel while muting or unmuting.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
    }

    /**
     * Drops the listener; later clicks no longer reach the screen.
     */
    public void release() {
        presenter.setAdListener(null);
    }
}
