/*
 * Serves image URLs from one process-wide LRU cache of decoded bitmaps. On a miss it runs an HTTP
 * GET on the background executor, then decodes, caches and returns the bitmap. Every outcome, even
 * an empty URL or a cache hit, reaches the callback through SdkContext's main-thread runner rather
 * than synchronously. The cache is keyed by URL and sized by bitmap bytes, so one large image can
 * evict several small ones.
 */
package com.bralavo.ad.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.privacy.SdkContext;

import java.net.HttpURLConnection;

/**
 * Downloads images off the main thread, keeps the decoded bitmaps in a memory cache and reports
 * the result on the main thread.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;

    private ImageLoader() {
        // An eighth of the heap, counted in bytes of bitmap data.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        // Example: with a maxMemory of 256 MB the cache holds 32 MB; when the VM reports no limit
        // (Long.MAX_VALUE), the eighth exceeds the int range and the min caps it at
        // Integer.MAX_VALUE.
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Built lazily, once, under the class lock; the context is not kept.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(final String url, final ImageLoadCallback callback) {
        if (url == null || url.length() == 0) {
            notifyFailed(callback, "empty url", url);
            return;
        }
        Bitmap cached = cache.get(url);
        // A cached bitmap that was recycled elsewhere is ignored and downloaded again, and the new
        // one replaces it in the cache.
        if (cached != null && !cached.isRecycled()) {
            notifySuccess(callback, cached, url);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.Response response = HttpUtil.get(url);
                    // Any status other than 200, or a missing body, fails with "http" and the
                    // code, for example "http 404".
                    if (response.code != HttpURLConnection.HTTP_OK || response.body == null) {
                        notifyFailed(callback, "http " + response.code, url);
                        return;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
                    if (bitmap == null) {
                        notifyFailed(callback, "decode failed", url);
                        return;
                    }
                    // Cached before delivery, so a later load of the same URL is served without a
                    // request.
                    cache.put(url, bitmap);
                    notifySuccess(callback, bitmap, url);
                } catch (Exception e) {
                    Logger.e(TAG, "load failed: " + url, e);
                    // String.valueOf turns a null message into the text "null", so the callback
                    // gets a non-null reason.
                    notifyFailed(callback, String.valueOf(e.getMessage()), url);
                }
            }
        });
    }

    private void notifySuccess(final ImageLoadCallback callback, final Bitmap bitmap, final String url) {
        if (callback == null) {
            return;
        }
        SdkContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccessLoad(bitmap, url);
            }
        });
    }

    private void notifyFailed(final ImageLoadCallback callback, final String reason, final String url) {
        if (callback == null) {
            return;
        }
        SdkContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFailedLoad(reason, url);
            }
        });
    }
}
