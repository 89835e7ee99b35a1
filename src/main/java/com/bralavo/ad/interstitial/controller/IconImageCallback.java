/*
 * Receives the loaded app icon for InterstitialPopup and shows it only if the icon view's tag
 * still equals the requested URL, so a stale result from an earlier ad is skipped. A missing or
 * recycled bitmap leaves the placeholder color, and any exception is swallowed.
 */
package com.bralavo.ad.interstitial.controller;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bralavo.core.util.ResourceUtil;
import com.bralavo.ad.common.image.ImageLoadCallback;

final class IconImageCallback implements ImageLoadCallback {
    final InterstitialPopup host;
    final Activity activity;

    IconImageCallback(InterstitialPopup interstitialPopup, Activity activity) {
        host = interstitialPopup;
        this.activity = activity;
    }

    @Override
    public final void onSuccessLoad(Bitmap bitmap, String url) {
        try {
            // Nothing is touched once the activity is gone or finishing.
            if (!(host.activityRef == null || host.activityRef.get() == null || host.activityRef.get().isFinishing())) {
                if (((String) host.iconImage.getTag()).equals(url)) {
                    if (bitmap == null || bitmap.isRecycled()) {
                        host.iconImage.setBackgroundColor(this.activity.getResources().getColor(ResourceUtil.getResourceId(this.activity, "bralavo_banner_icon_bg", "color")));
                    } else {
                        host.iconImage.setImageBitmap(bitmap);
                        // Only a shown bitmap clears the placeholder color.
                        host.iconImage.setBackgroundColor(this.activity.getResources().getColor(ResourceUtil.getResourceId(this.activity, "bralavo_component_transparent", "color")));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A failed load keeps the placeholder color set before loading.
     */
    @Override
    public final void onFailedLoad(String reason, String url) {
    }
}
