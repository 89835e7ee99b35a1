/*
 * Public entry point for the native ads of one unit. Each loadAd or fill starts a fresh AdLoader
 * of type AD_TYPE and trims its result to count ads. loadAd passes the ads to the host's listener,
 * while fill stores them so the next loadAd can answer without a request. registerView creates, on
 * first use, one AdPresenter shared by all registered views, and unRegisterView releases it. The
 * listener field is read when callbacks fire, so a listener set after a request started still gets
 * its result.
 */
package com.bralavo.nativeads.api;

import android.app.Activity;
import android.view.View;

import com.bralavo.ad.common.base.AdLoader;
import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ads of one unit: loads up to count ads for the host to draw, and makes the views the
 * host registers open them.
 */
public class NativeAds {
    static final int AD_TYPE = 3;

    private final Activity activity;
    private final String unitId;
    private final int count;
    /**
     * May be null; every callback checks it before use.
     */
    private AdListener listener;
    private AdPresenter presenter;
    /**
     * Ads kept by fill() for the next loadAd().
     */
    private List<Ad> filledAds;

    public NativeAds(Activity activity, String unitId, int count) {
        this.activity = activity;
        this.unitId = unitId;
        this.count = count;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the ads kept by fill() to onAdLoaded, or loads them first.
     */
    public void loadAd() {
        // Filled ads are handed out once; the field is cleared before delivery, so a second loadAd
        // makes a new request.
        if (filledAds != null) {
            List<Ad> ads = filledAds;
            filledAds = null;
            if (listener != null) {
                listener.onAdLoaded(ads);
            }
            return;
        }
        // Each call starts its own loader; calls made while another request is running are not
        // merged.
        request(false);
    }

    /**
     * Loads ads ahead of loadAd() and reports onAdfilled.
     */
    public void fill() {
        request(true);
    }

    private void request(final boolean fill) {
        AdLoader loader = new AdLoader(activity, unitId);
        loader.setType(AD_TYPE);
        loader.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(List<Ad> ads) {
                List<Ad> list = new ArrayList<>();
                // Caps the result at count: 5 ads with count 3 gives the first 3; a count of 0 or
                // less gives an empty list.
                for (int i = 0; i < ads.size() && i < count; i++) {
                    list.add(ads.get(i));
                }
                if (fill) {
                    // A later fill replaces ads kept by an earlier one that loadAd has not used
                    // yet.
                    filledAds = list;
                    if (listener != null) {
                        listener.onAdfilled();
                    }
                } else if (listener != null) {
                    listener.onAdLoaded(list);
                }
            }

            @Override
            public void onLoadError(AdError error) {
                if (listener != null) {
                    // Load failures reach the host for both fill and loadAd.
                    listener.onLoadError(error);
                }
            }

            // The loader's fill and click callbacks are ignored; clicks reach the host through the
            // presenter set up in registerView.
            @Override
            public void onAdfilled() {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
            }

            @Override
            public void onAdClickEnd(Ad ad) {
            }
        });
        loader.load();
    }

    /**
     * Reports the impression of ad and makes view open it; clicks reach the listener.
     */
    public void registerView(Ad ad, View view) {
        if (presenter == null) {
            presenter = new AdPresenter(unitId, activity, AD_TYPE);
        }
        // Set again on every registration so that the current listener receives clicks.
        presenter.setAdListener(listener);
        presenter.bindAd(ad, view, null);
    }

    /**
     * Makes every registered view stop opening its ad.
     */
    public void unRegisterView() {
        // Does nothing before the first registerView.
        if (presenter != null) {
            presenter.release();
        }
    }
}
