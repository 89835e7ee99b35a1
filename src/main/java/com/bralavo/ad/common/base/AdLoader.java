/*
 * Builds one AdRequest from the unit's cached settings and the type, format and category set
 * before load, sends it asynchronously, and turns the answer into AdListener events. The setters
 * must come before load or notifyShown, because load reads the fields once, when it builds the
 * request. Successful answers are filtered against installed packages, so onAdLoaded may get an
 * empty list. Failures become an AdError with code 3.
 */
package com.bralavo.ad.common.base;

import android.content.Context;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.common.AdRequest;
import com.bralavo.core.common.LoadCallback;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.config.CachedAd;
import com.bralavo.core.model.AdData;
import com.bralavo.core.model.CampaignResponse;
import com.bralavo.privacy.SdkContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the ads of one placement from the ad server and hands those whose app is not installed to
 * the listener, on the main thread.
 */
public class AdLoader {
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private int adFormat;
    private int category;
    private int type;

    public AdLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdFormat(int adFormat) {
        this.adFormat = adFormat;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Called when the ad's view is shown; starts the load that fills it.
     */
    public void notifyShown() {
        load();
    }

    public void load() {
        // type wins when positive, else adFormat is used; AppwallAd sets type 4, so its request
        // carries adType "4".
        int adType = type > 0 ? type : adFormat;
        CachedAd setting = AdCacheManager.getInstance(context).get(placementId, adType);

        AdRequest request = new AdRequest(context, placementId, false);
        request.setCallback(new LoadCallback() {
            @Override
            public void onSuccess(CampaignResponse response) {
                List<Ad> ads = new ArrayList<>();
                if (response != null && response.getAds() != null) {
                    for (AdData ad : response.getAds()) {
                        // Ads whose package SdkContext reports as installed are dropped; a null
                        // response or ad list yields an empty list, still delivered as a load.
                        if (!SdkContext.isInstalled(ad.getPackageName())) {
                            ads.add(ad);
                        }
                    }
                }
                if (adListener != null) {
                    adListener.onAdLoaded(ads);
                }
            }

            @Override
            public void onFailed(String reason) {
                if (adListener != null) {
                    AdError error = new AdError();
                    error.setCode(3);
                    error.setMessage(reason);
                    adListener.onLoadError(error);
                }
            }
        });
        // Resets the parameters to unitId and preload alone, so the setters below start from a
        // known state.
        request.init();
        request.setAdType(String.valueOf(adType));
        request.setOffset(0);
        request.setPageSize(setting.getPageSize());
        // Example: a unit with no "count" in its settings gets the default -2, so no limit is
        // sent; a count of 20 adds limit 20.
        if (setting.getCount() > 0) {
            request.setLimit(setting.getCount());
        }
        if (category > 0) {
            request.setExtraData("category=" + category);
        }
        request.send(true);
    }
}
