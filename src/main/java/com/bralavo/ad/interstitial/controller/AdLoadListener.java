/*
 * Reacts to load results for one InterstitialPopup, reading and writing that popup's package-level
 * fields directly. A result is acted on only while the popup's isShowing flag is set and its
 * activity is still reachable. A non-empty list binds its first ad into the popup and hands the
 * views to an AdPresenter. An error or an empty list reports code 2 to the popup's listener, shows
 * a toast and dismisses. Click start and end show and hide the popup's loading spinner.
 */
package com.bralavo.ad.interstitial.controller;

import android.view.View;
import android.widget.Toast;

import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;

import java.util.List;

final class AdLoadListener implements AdListener {
    final InterstitialPopup host;

    AdLoadListener(InterstitialPopup popup) {
        host = popup;
    }

    @Override
    public final void onAdfilled() {
    }

    @Override
    public final void onLoadError(AdError adError) {
        // Any exception here, such as one from the toast, is swallowed, so a failed error report
        // never reaches the loader.
        try {
            if (host.isShowing) {
                if (host.activityRef != null && host.activityRef.get() != null) {
                    if (host.listener != null) {
                        host.listener.onLoadError(2);
                    }
                    Toast.makeText(host.activityRef.get(), "Internet connection error,  please check the network.", Toast.LENGTH_SHORT).show();
                    host.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onAdLoaded(List<Ad> list) {
        // When the popup is not showing or the activity is gone, the result is dropped and only
        // the window dim from show() is undone.
        if (host.isShowing && host.activityRef != null && host.activityRef.get() != null) {
            if (list != null && list.size() > 0) {
                // Only the first ad is used; any further entries in the list are ignored.
                host.ad = list.get(0);
                if (host.listener != null) {
                    host.listener.onAdLoaded();
                }
                if (host.ad == null) {
                    if (host.listener != null) {
                        host.listener.onLoadError(2);
                    }
                }
                host.bindAdData();
                // The presenter is created once and reused, so a later result rebinds through the
                // same instance.
                if (host.adPresenter == null) {
                    host.adPresenter = new AdPresenter(host.placementId, host.activityRef.get(), 279);
                }
                // The popup's own adListener, which is this object, is passed on, so click
                // callbacks from the presenter come back to the methods below.
                host.adPresenter.setAdListener(host.adListener);
                host.adPresenter.bindAd(host.ad, host.contentView, host.getClickableViews());
                return;
            }
            // Reached for a null or empty list.
            if (host.listener != null) {
                host.listener.onLoadError(2);
            }
            Toast.makeText(host.activityRef.get(), "Internet connection error,  please check the network.", Toast.LENGTH_SHORT).show();
            host.dismiss();
            return;
        }
        host.setWindowAlpha(1f);
    }

    @Override
    public final void onAdClicked(Ad ad) {
        if (host.listener != null) {
            host.listener.onAdClicked();
        }
    }

    @Override
    public final void onAdClickStart(Ad ad) {
        if (host.loadingView != null) {
            host.loadingView.startAnimation();
            host.loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAdClickEnd(Ad ad) {
        if (host.loadingView != null) {
            host.loadingView.clearAnimation();
            host.loadingView.setVisibility(View.GONE);
        }
    }
}
