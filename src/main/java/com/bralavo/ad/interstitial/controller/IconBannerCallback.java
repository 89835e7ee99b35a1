/*
 * Receives the loaded banner image for InterstitialPopup and places it, resizing the banner view
 * to the image's aspect ratio outside landscape. Before loading, the popup tags the banner view
 * with the requested URL. A result whose URL no longer matches that tag is ignored, so a late
 * image from an earlier ad cannot replace the current one. Any exception is swallowed.
 */
package com.bralavo.ad.interstitial.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.ad.common.image.ImageLoadCallback;

final class IconBannerCallback implements ImageLoadCallback {
    final InterstitialPopup host;
    final Activity activity;

     IconBannerCallback(InterstitialPopup interstitialPopup, Activity activity) {
        host = interstitialPopup;
        this.activity = activity;
    }

    @Override
    public final void onSuccessLoad(Bitmap bitmap, String url) {
        try {
            // Skips all work once the activity is gone or finishing, since its views and resources
            // are used below.
            if (!(host.activityRef == null || host.activityRef.get() == null || host.activityRef.get().isFinishing())) {
                if (((String) host.bannerImage.getTag()).equals(url)) {
                    if (bitmap == null || bitmap.isRecycled()) {
                        // A missing or recycled bitmap keeps the placeholder background color
                        // instead.
                        host.bannerImage.setBackgroundColor(this.activity.getResources().getColor(ResourceUtil.getResourceId(this.activity, "bralavo_banner_icon_bg", "color")));
                        // Without a bitmap there is nothing to size, and the placeholder stays.
                        return;
                    } else {
                        host.bannerImage.setImageBitmap(bitmap);
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int bannerWidth = DeviceUtil.getScreenWidth(this.activity);
                    // The dialog type leaves a 50 dp margin. If 50 dp converts to 150 px, a 1080
                    // px screen gives a 930 px banner width.
                    if (host.displayType == 2) {
                        bannerWidth = DeviceUtil.getScreenWidth(this.activity) - ResourceUtil.dpToPx(this.activity, 50.0F);
                    }
                    // This runs in every orientation but landscape. A 1080 px width with a 640x450
                    // image gives a height of 1080 * 450 / 640 = 759.
                    if (this.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        // Multiplying before dividing keeps integer precision; the result is
                        // truncated toward zero.
                        int bannerHeight = bannerWidth * height / width;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) host.bannerImage.getLayoutParams();
                        // Without layout params, the view keeps its inflated size and only the
                        // bitmap changes.
                        if (layoutParams != null) {
                            layoutParams.width = bannerWidth;
                            layoutParams.height = bannerHeight;
                            host.bannerImage.setLayoutParams(layoutParams);
                        }
                    }
                    // Clears the placeholder color in every case except landscape full screen.
                    if (host.displayType != 1 || this.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        host.bannerImage.setBackgroundColor(this.activity.getResources().getColor(ResourceUtil.getResourceId(this.activity, "bralavo_component_transparent", "color")));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A failed load leaves the placeholder color that bindAdData set before loading.
     */
    @Override
    public final void onFailedLoad(String reason, String url) {
    }
}
