/*
 * Warms the image cache for one ad by asking ImageLoader to load its icon and main image. Empty
 * URLs are skipped. Results arrive through callbacks and are only logged with the placement id;
 * nothing waits for them or reports failure to the caller.
 */
package com.bralavo.core.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.Logger;

/**
 * Prepares the ads a placement receives: their icon and image are loaded into the image cache
 * ahead of showing.
 */
public class AdRequestManager {
    private static final String TAG = "AdRequestManager";
    private final Context context;
    private final String placementId;

    public AdRequestManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void preloadImages(AdData ad) {
        // Two independent loads, so a failed icon does not stop the image.
        preload(ad.getIconUrl());
        preload(ad.getImageUrl());
    }

    private void preload(String url) {
        // A null or empty URL makes no request at all.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance(context).load(url, new ImageLoadCallback() {
            @Override
            public void onSuccessLoad(Bitmap bitmap, String url) {
                Logger.d(TAG, placementId + " preloaded " + url);
            }

            @Override
            public void onFailedLoad(String reason, String url) {
                Logger.d(TAG, placementId + " preload failed " + url + ": " + reason);
            }
        });
    }
}
