/*
 * ImageLoader hands each result here together with the requested URL, so callers can match it.
 */
package com.bralavo.ad.common.image;

import android.graphics.Bitmap;

/**
 * Result of an ImageLoader.load call, delivered on the main thread.
 */
public interface ImageLoadCallback {

    void onSuccessLoad(Bitmap bitmap, String url);

    void onFailedLoad(String reason, String url);
}
