/*
 * Ties ads to views for one unit and type. bindAd reports an impression through StatsReporter and
 * sets one click listener on the chosen views. A click opens the ad's click URL in a new task and
 * tells the optional AdListener when it starts and ends, and whether it succeeded. Every view
 * given a listener is remembered so release can remove them all; owners call it when the views go
 * away.
 */
package com.bralavo.ad.common.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bralavo.api.Ad;
import com.bralavo.api.AdListener;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.report.StatsReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ads on views: reports the impression and makes the views open the ad's click URL.
 */
public class AdPresenter {
    static final String TAG = "AdPresenter";
    static final int EVENT_IMPRESSION = 1004708;

    private final String placementId;
    private final Context context;
    private final int type;
    private AdListener adListener;
    /**
     * Holds each view bindAd gave a listener, once per binding, so a reused view can appear more
     * than once; release empties it.
     */
    private final List<View> boundViews = new ArrayList<>();

    public AdPresenter(String placementId, Context context, int type) {
        this.placementId = placementId;
        this.context = context;
        this.type = type;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports the impression of ad and makes clickViews (or view itself when clickViews is null)
     * open the ad.
     */
    public void bindAd(final Ad ad, View view, List<View> clickViews) {
        // The impression is reported before any listener is set, and on every call, even for an ad
        // already bound.
        reportImpression(ad);
        List<View> views = clickViews;
        // A null list makes the single view the click target; an empty list binds nothing, and
        // null entries are skipped below.
        if (views == null) {
            views = new ArrayList<>();
            views.add(view);
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(ad);
            }
        };
        for (View clickView : views) {
            if (clickView != null) {
                clickView.setOnClickListener(clickListener);
                boundViews.add(clickView);
            }
        }
    }

    public void reportImpression(Ad ad) {
        StatsReporter.report(EVENT_IMPRESSION, "type=" + type + "&unitId=" + StringUtils.encode(placementId)
                + "&adId=" + StringUtils.encode(ad.getId()));
    }

    /**
     * Opens the ad's click URL with a VIEW intent, between onAdClickStart and onAdClickEnd;
     * onAdClicked follows only when the URL opened.
     */
    public void click(Ad ad) {
        if (adListener != null) {
            adListener.onAdClickStart(ad);
        }
        // Any exception, such as no activity able to handle the URL, leaves opened false and is
        // only logged.
        boolean opened = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
            // Needed because context may be a non-activity context, which cannot start an activity
            // outside a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            opened = true;
        } catch (Exception e) {
            Logger.e(TAG, "cannot open " + ad.getClickUrl(), e);
        }
        if (adListener != null) {
            adListener.onAdClickEnd(ad);
            if (opened) {
                adListener.onAdClicked(ad);
            }
        }
    }

    /**
     * Removes the click listeners that bindAd set.
     */
    public void release() {
        // Setting null removes the listener; a view listed twice is simply cleared twice.
        for (View view : boundViews) {
            view.setOnClickListener(null);
        }
        boundViews.clear();
    }
}
