/*
 * Loads one video ad for a placement and hands it to an AdListener. loadAd checks the network and
 * runs RequestTask to fetch a token. On the main thread it then builds an AdRequest from the
 * paging offset, limit, page size, recent impression ids and token. CampaignLoadCallback handles
 * the answer and calls downloadVideo, which fetches the video file under a timeout, records it in
 * CacheEntryDao and VideoCacheManager, and reports the ad. getCachedAd later reads such saved ads
 * back while their file exists. Listener error codes are 2 (network), 3 (server), 4 (app
 * installed), 301 (download timeout), 302 (wifi only) and 999 (unknown).
 */
package com.bralavo.video.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;

import com.bralavo.privacy.AdConstants;
import com.bralavo.core.common.AdRequest;
import com.bralavo.core.common.LoadCallback;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.common.StoragePaths;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.config.AdConfig;
import com.bralavo.core.config.AdConfigManager;
import com.bralavo.core.config.CachedAd;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.ImpressionDao;
import com.bralavo.core.model.AdData;
import com.bralavo.core.request.AdRequestManager;
import com.bralavo.core.request.AdRequestor;
import com.bralavo.core.request.RequestState;
import com.bralavo.core.request.TaskListener;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.HashUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.PathUtil;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.core.util.report.StatsReporter;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.video.api.VideoAdError;
import com.bralavo.video.loader.cache.CacheEntry;
import com.bralavo.video.loader.cache.CacheEntryDao;
import com.bralavo.video.loader.cache.VideoCacheManager;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;

import org.json.JSONArray;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VideoAdLoader {
    static String TAG = VideoAdLoader.class.getSimpleName();
    /**
     * Paging start. It is written whenever a load fails, returns nothing or overruns pageSize *
     * maxCount.
     */
    public static final int UNSET_OFFSET = 0;
    /**
     * Sentinel for the configured request offset, not the paging offset: resolveOffset maps it to
     * maxCount.
     */
    public static final int DEFAULT_OFFSET = -2;
    /**
     * Stays 0 unless changed. Only the values 1 and 2 are forwarded to the request, and
     * CampaignLoadCallback copies it onto every returned ad.
     */
    int loadType = 0;
    /**
     * Weak so the loader does not keep the Context alive; every use calls get() again and may
     * receive null.
     */
    WeakReference<Context> contextRef;

    String placementId;
    AdListener adListener;
    AdRequestManager requestManager;
    /**
     * Filled on first use by RequestTask and reused for later tokens.
     */
    DatabaseHelper storage;
    /**
     * Tokens left by RequestTask from its worker, each keyed by the UUID of one request and
     * removed when that request is built.
     */
    Map<UUID, String> uuidTokens = new HashMap<>();
    int adType;
    /**
     * Paging offset for the next request. It is mirrored in SharedPrefs under offset_ plus the
     * placement id and advanced by CampaignLoadCallback.
     */
    int offset;
    /**
     * Main-looper handler that carries the download timeout; release() sets it to null.
     */
    android.os.Handler handler;
    /**
     * Fixed at 1 by the constructor; used as the request limit, the acceptance cap and the default
     * page size.
     */
    int maxCount;
    /**
     * Placement config loaded lazily with ad type 94. It supplies the wifi-only flag, page size,
     * request offset and download timeout.
     */
    CachedAd adConfig;
    /**
     * App-level config loaded lazily; getCachedAds takes the cache TTL from it.
     */
    AdConfig cacheConfig;

    public VideoAdLoader(Context context, String placementId) {
        contextRef = new WeakReference<Context>(context);
        this.placementId = placementId;
        this.maxCount = 1;
        requestManager = new AdRequestManager(context, placementId);
        // Restores the offset saved by an earlier loader for this placement, or 0 if none was
        // saved.
        offset = SharedPrefs.getInt(contextRef.get(), AdConstants.PREFS_FILE,
                "offset_" + this.placementId,
                UNSET_OFFSET);
        handler = new android.os.Handler(Looper.getMainLooper());
    }

    public final void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    private int getLoadType() {
        return loadType;
    }

    private void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    private int getAdType() {
        return adType;
    }

    /**
     * Sets the ad type sent with requests.
     */
    public final void resetAdType() {
        // adType is 0 until this runs, so loads started earlier send "0" as the ad type.
        adType = 94;
    }


    /**
     * real loading
     */
    public final void loadAd() {
        // A load runs in this order: register the ad type, set the placement's cache state to 1,
        // check the network, and run RequestTask for a token. On SUCCESS it builds and sends the
        // AdRequest on the main thread, and CampaignLoadCallback takes the answer.
        try {
            SdkContext.getInstance().setAdType(placementId, adType);
            VideoCacheManager.from(DatabaseHelper.getInstance(contextRef.get())).updateLoadType(placementId,
                    1);
            final Context context = contextRef.get();
            // A null Context ends the load silently, with no listener call.
            if (context != null) {
                try {
                    // checkNetwork reports code 2 itself, so this path just returns.
                    if (!checkNetwork(context)) {
                        return;
                    }

                    final UUID uuid = DeviceUtil.newUuid();
                    RequestTask requestTask = new RequestTask(this, uuid, context);
                    AdRequestor requestor = new AdRequestor(context);
                    // Only SUCCESS continues the load; any other state ends it with code 3.
                    requestor.request(requestTask, new TaskListener() {
                        @Override
                        public final void onStatusChanged(int state) {
                            if (state == RequestState.SUCCESS) {
                                SdkContext.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {

                                            // The network is checked again because time has passed
                                            // while the token task ran.
                                            if (checkNetwork(context)) {
                                                if (cacheConfig == null) {
                                                    cacheConfig = AdConfigManager.from(SdkContext.getInstance().getAppContext()).get(SdkContext.getInstance().getAppId());
                                                }


                                                if (null == adConfig) {
                                                    adConfig = AdCacheManager.getInstance(SdkContext.getInstance().getAppContext()).get(placementId, 94);
                                                }

                                                // With the wifi-only flag set, any network type
                                                // other than 9 ends the load with code 302 before a
                                                // request is built.
                                                if (adConfig.isWifiOnly() && DeviceUtil.getNetworkType(contextRef.get()) != 9) {
                                                    AdError error = new AdError();
                                                    error.setCode(302);
                                                    error.setMessage("ONLY WIFI TO LOAD");
                                                    notifyLoadError(error);
                                                    return;
                                                }

                                                AdRequest request = new AdRequest(context, placementId, false);
                                                // A new callback per request, tied to this loader,
                                                // so its answer updates this loader's offset.
                                                LoadCallback loadCallback = new CampaignLoadCallback(VideoAdLoader.this);

                                                request.setCallback(loadCallback);
                                                request.init();

                                                request.setAdType("" + adType);

                                                // Example: page size 20 and maxCount 1 allow offsets
                                                // up to 20. A saved offset of 21 is reset to 0 and
                                                // saved before use.
                                                if (offset > adConfig.getPageSize() * maxCount) {
                                                    offset = VideoAdLoader.UNSET_OFFSET;
                                                    SharedPrefs.putInt(contextRef.get(), AdConstants.PREFS_FILE,
                                                            "offset_" + placementId, offset);
                                                }

                                                request.setOffset(offset);
                                                request.setLimit(maxCount);

                                                // The configured request offset becomes the page
                                                // size. -2 gives maxCount (1), 0 or any other
                                                // negative gives -1 and ends the load with code 3,
                                                // and 5 stays 5.
                                                int pageSize = resolveOffset(adConfig.getRequestOffset());

                                                if (pageSize > 0) {
                                                    request.setPageSize(pageSize);
                                                } else {
                                                    VideoAdError error = new VideoAdError();
                                                    error.setCode(3);
                                                    error.setMessage("SERVER ERROR");
                                                    notifyLoadError(error);
                                                    return;
                                                }

                                                if (loadType == 2 || loadType == 1) {
                                                    request.setLoadType(loadType);
                                                }

                                                // Ids that ImpressionDao returns for this placement
                                                // are sent as a JSON array, and only when at least
                                                // one exists.
                                                JSONArray recentIds = new JSONArray();
                                                ImpressionDao impressionDao = ImpressionDao.of(
                                                        DatabaseHelper.getInstance(context));
                                                long[] ids = impressionDao
                                                        .getRecentIds(placementId);

                                                if (ids != null) {
                                                    for (long id : ids) {
                                                        recentIds.put(id);
                                                    }
                                                }

                                                if (recentIds.length() > 0) {
                                                    request.setRecentIds(recentIds.toString());
                                                }

                                                // The token is read and then removed, so the map
                                                // keeps no entry for this request. If RequestTask
                                                // stored none, the request goes without a token.
                                                if (uuidTokens != null && uuidTokens.containsKey(uuid)) {
                                                    request.setToken(uuidTokens.get(uuid));
                                                    uuidTokens.remove(uuid);
                                                }

                                                request.setSource("1");

                                                request.send(true);
                                            }
                                        } catch (Exception e) {
                                            VideoAdError error = new VideoAdError();
                                            error.setCode(3);
                                            error.setMessage("SERVER ERROR");
                                            notifyLoadError(error);
                                        }
                                    }
                                });
                            } else {
                                SdkContext.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        VideoAdError error = new VideoAdError();
                                        error.setCode(3);
                                        error.setMessage("SERVER ERROR");
                                        notifyLoadError(error);
                                    }
                                });
                            }

                        }
                    });
                } catch (Exception e) {
                    VideoAdError error = new VideoAdError();
                    error.setCode(3);
                    error.setMessage("SERVER ERROR");
                    notifyLoadError(error);
                }
            }

        } catch (Exception e) {
            // Code 999 covers failures in the steps before the Context check, such as registering
            // the ad type or updating the cache state.
            AdError error = new AdError();
            error.setCode(999);
            error.setMessage("UNKNOW ERROR");
            notifyLoadError(error);
        }
    }

    /**
     * Scans the cached ads from last to first and returns the first one that has not expired and
     * whose video file, found through CacheEntryDao by package name, still exists. An unexpired ad
     * with no usable file is dropped from the list and from VideoCacheManager; expired ads are
     * skipped and kept. It returns null when nothing qualifies or getCachedAds returns null, for
     * example after the TTL has passed.
     */
    public final AdData getCachedAd() {

        AdData ad = null;
        List<AdData> ads = getCachedAds();
        if (ads != null && ads.size() > 0) {
            if (ads != null && ads.size() > 0) {
                for (int i = ads.size() - 1; i >= 0; --i) {
                    ad = ads.get(i);
                    if (!ad.isExpired()) {
                        CacheEntry entry = CacheEntryDao.from(DatabaseHelper.getInstance(contextRef.get())).findByPackage(ad.getPackageName());

                        if (entry != null
                                && !TextUtils.isEmpty(entry.getFilePath())
                                && new File(entry.getFilePath()).exists()) {
                            return ad;
                        }

                        ads.remove(i);
                        VideoCacheManager.from(DatabaseHelper.getInstance(contextRef.get())).removeAd(ad.getId(), placementId);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns false only when the network-state permission is granted and no network is available,
     * after reporting code 2 to the listener. Without the permission, or if the check throws, it
     * returns true. Callers therefore return without reporting again.
     */
    final boolean checkNetwork(Context context) {
        try {
            if (ResourceUtil.hasPermission("android.permission.ACCESS_NETWORK_STATE", context)) {
                if (!ResourceUtil.isNetworkAvailable(context)) {
                    VideoAdError error = new VideoAdError();
                    error.setCode(2);
                    error.setMessage("NETWORK ERROR");
                    notifyLoadError(error);
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Runs the same token-then-request sequence as loadAd with the same checks and fields. It
     * skips registering the ad type and setting the cache state, and it has no code 999 handler.
     */
    private void requestAds(Context context) {
        try {
            if (!checkNetwork(context)) {
                return;
            }

            final UUID uuid = DeviceUtil.newUuid();
            RequestTask requestTask = new RequestTask(this, uuid, context);
            AdRequestor requestor = new AdRequestor(context);
            requestor.request(requestTask,
                    new TaskListener() {
                        @Override
                        public final void onStatusChanged(int state) {
                            if (state == RequestState.SUCCESS) {
                                SdkContext.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            if (checkNetwork(context)) {
                                                if (cacheConfig == null) {
                                                    cacheConfig = AdConfigManager.from(SdkContext.getInstance().getAppContext()).get(SdkContext.getInstance().getAppId());
                                                }

                                                if (null == adConfig) {
                                                    adConfig = AdCacheManager.getInstance(SdkContext.getInstance().getAppContext()).get(placementId, 94);
                                                }

                                                // Same wifi rule as loadAd: any network type other
                                                // than 9 gives code 302.
                                                if (adConfig.isWifiOnly() && DeviceUtil.getNetworkType(contextRef.get()) != 9) {
                                                    AdError error = new AdError();
                                                    error.setCode(302);
                                                    error.setMessage("ONLY WIFI TO LOAD");
                                                    notifyLoadError(error);
                                                    return;
                                                }

                                                AdRequest request = new AdRequest(context, placementId, false);
                                                LoadCallback loadCallback = new CampaignLoadCallback(VideoAdLoader.this);

                                                request.setCallback(loadCallback);
                                                request.init();
                                                request.setAdType("" + adType);

                                                // Same overrun rule as loadAd: an offset above
                                                // pageSize * maxCount restarts at 0 and is saved.
                                                if (offset > adConfig.getPageSize() * maxCount) {
                                                    offset = UNSET_OFFSET;
                                                    SharedPrefs.putInt(contextRef.get(), AdConstants.PREFS_FILE,
                                                            "offset_" + placementId, offset);
                                                }

                                                request.setOffset(offset);
                                                request.setLimit(maxCount);

                                                int pageSize = resolveOffset(adConfig.getRequestOffset());

                                                if (pageSize > 0) {
                                                    request.setPageSize(pageSize);
                                                } else {
                                                    VideoAdError error = new VideoAdError();
                                                    error.setCode(3);
                                                    error.setMessage("SERVER ERROR");
                                                    notifyLoadError(error);
                                                    return;
                                                }


                                                if (loadType == 2 || loadType == 1) {
                                                    request.setLoadType(loadType);
                                                }

                                                JSONArray recentIds = new JSONArray();
                                                ImpressionDao impressionDao = ImpressionDao.of(
                                                        DatabaseHelper.getInstance(context));
                                                long[] ids = impressionDao
                                                        .getRecentIds(placementId);

                                                if (ids != null) {
                                                    for (long id : ids) {
                                                        recentIds.put(id);
                                                    }
                                                }

                                                if (recentIds.length() > 0) {
                                                    request.setRecentIds(recentIds.toString());
                                                }

                                                // The token is consumed here just as in loadAd,
                                                // leaving no map entry behind.
                                                if (uuidTokens != null && uuidTokens.containsKey(uuid)) {
                                                    request.setToken(uuidTokens.get(uuid));
                                                    uuidTokens.remove(uuid);
                                                }

                                                request.setSource("1");

                                                request.send(true);
                                            }
                                        } catch (Exception e) {
                                            VideoAdError error = new VideoAdError();
                                            error.setCode(3);
                                            error.setMessage("SERVER ERROR");
                                            notifyLoadError(error);
                                        }
                                    }
                                });
                            } else {
                                SdkContext.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        VideoAdError error = new VideoAdError();
                                        error.setCode(3);
                                        error.setMessage("SERVER ERROR");
                                        notifyLoadError(error);
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception e) {
            VideoAdError error = new VideoAdError();
            error.setCode(3);
            error.setMessage("SERVER ERROR");
            notifyLoadError(error);
        }
    }

    // DEFAULT_OFFSET falls back to maxCount; any other non-positive value is invalid (-1)
    private int resolveOffset(int requestOffset) {
        if (requestOffset == DEFAULT_OFFSET) {
            return maxCount;
        }

        if (requestOffset <= 0) {
            return -1;
        }

        return requestOffset;
    }

    /**
     * Starts the download of the ad's video on BackgroundExecutor, guarded by a timeout on the
     * main-thread handler. Success stores a CacheEntry and the ad, then reports a one-ad list;
     * failure removes the ad and reports code 301 or 3. CampaignLoadCallback calls it with the
     * first accepted ad. It relies on handler, which release() sets to null.
     */
    public final void downloadVideo(final AdData ad) {
        final long startTime = System.currentTimeMillis();

        // Local file path is built from a hash of the video URL
        String videoUrl;
        // Target path: null when the URL is null. Otherwise it is VIDEO_DIR plus a hash of the URL
        // when external storage is ready, writable and has space, or else the cache dir's video/
        // folder plus the same hash. The same URL thus maps to the same file name.
        final DownloadTask download = new DownloadTask(ad.getVideoUrl(),
                (videoUrl = ad.getVideoUrl()) == null ? null
                        : PathUtil.isStorageReady() && PathUtil.canWriteStorage() && PathUtil.hasStorageSpace()
                        ? StoragePaths.VIDEO_DIR + HashUtil.hash(videoUrl)
                        : PathUtil.getCacheDir() + "video/" + HashUtil.hash(videoUrl));
        // Fires only if neither listener method removed it first; it reports the timeout statistic
        // and cancels the download.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "download video file over time--------");
                StatsReporter.report(1004706, "type=2");
                download.cancel();
            }
        };

        download.setListener(new DownloadListener() {
            @Override
            public final void onDownloadSuccess(String filePath, boolean isCache) {
                handler.removeCallbacks(timeoutTask);
                // Whole seconds, e.g. 4500 ms gives 4. It is only reported for fresh downloads,
                // not cache hits.
                long duration = (System.currentTimeMillis() - startTime) / 1000L;

                if (isCache) {
                    StatsReporter.report(1004706, "type=4");
                } else {
                    StatsReporter.report(1004706, "type=1&msg1=" + duration + "&msg2=" + ad.getTrackingId() + "&msg3=" + ad.getTrackingSource());
                }

                File localFile = new File(filePath);
                // The reported path must name an existing regular file; otherwise the load ends
                // with code 3 and nothing is cached.
                if (localFile.exists() && localFile.isFile()) {
                    CacheEntry entry = new CacheEntry();
                    entry.setFilePath(filePath);
                    entry.setPackageName(ad.getPackageName());
                    entry.setTimestamp(System.currentTimeMillis());
                    // The entry is keyed by package name, which is how getCachedAd later finds the
                    // file.
                    CacheEntryDao.from(DatabaseHelper.getInstance(contextRef.get())).insert(entry);
                    // Saves the ad for this placement with state 1, so getCachedAds can read it
                    // back.
                    saveCache(ad, 1);
                    Logger.debug(TAG, "download video file success--------");
                    SdkContext.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Image and icon loads are started with empty callbacks and are not
                            // awaited. The listener is told about the ad right after they start.
                            ImageLoader.getInstance(contextRef.get()).load(ad.getImageUrl(), new ImageLoadCallback() {
                                @Override
                                public void onSuccessLoad(Bitmap bitmap, String url) {

                                }

                                @Override
                                public void onFailedLoad(String reason, String url) {

                                }
                            });
                            ImageLoader.getInstance(contextRef.get()).load(ad.getIconUrl(), new ImageLoadCallback() {
                                @Override
                                public void onSuccessLoad(Bitmap bitmap, String url) {

                                }

                                @Override
                                public void onFailedLoad(String reason, String url) {

                                }
                            });

                            List<Ad> ads = new ArrayList<>();
                            ads.add(ad);
                            notifyAdLoaded(ads);
                        }
                    });
                } else {
                    SdkContext.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            VideoAdError error = new VideoAdError();
                            error.setCode(3);
                            error.setMessage("SERVER ERROR");
                            notifyLoadError(error);
                        }
                    });
                }

            }

            @Override
            public final void onDownloadFailed(final String reason) {
                StatsReporter.report(1004706, "type=3");
                handler.removeCallbacks(timeoutTask);
                Logger.debug(TAG, "download video file fail--------");
                // The ad is removed from the placement's cache before the error is reported.
                VideoCacheManager.from(DatabaseHelper.getInstance(contextRef.get())).removeAd(ad.getId(), placementId);
                // Posted with a 200 ms delay. If the network is gone by then, checkNetwork reports
                // code 2 instead; otherwise the TIME_OUT reason maps to 301 and any other reason
                // to 3.
                SdkContext.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (checkNetwork(contextRef.get())) {
                            if (DownloadTask.TIME_OUT.equals(reason)) {
                                VideoAdError error = new VideoAdError();
                                error.setCode(301);
                                error.setMessage("VIDEO DONWLOAD TIME_OUT");
                                notifyLoadError(error);
                            } else {
                                VideoAdError error = new VideoAdError();
                                error.setCode(3);
                                error.setMessage("SERVER ERROR");
                                notifyLoadError(error);
                            }
                        }
                    }
                }, 200L);
            }
        });
        // adConfig may still be unset when downloadVideo is reached without a prior request on
        // this loader, so it is loaded here before its timeout is read.
        if (null == adConfig) {
            adConfig = AdCacheManager.getInstance(SdkContext.getInstance().getAppContext()).get(placementId, 94);
        }

        // A configured timeout of 0 means one hour (3,600,000 ms). The timer is posted before the
        // download is queued, so it covers the whole download.
        long timeOut = adConfig.getTimeout() == 0 ? 3600000L : adConfig.getTimeout();
        handler.postDelayed(timeoutTask, timeOut);
        Logger.debug(TAG, "start to download video file--------");
        BackgroundExecutor.getInstance().execute(download);
    }


    /**
     * Sets the placement's cache state to status and, when ad is non-null, stores the ad. It does
     * nothing with a null Context, and any exception is ignored.
     */
    private void saveCache(AdData ad, int status) {
        try {
            Context context = contextRef.get();
            if (context != null) {
                VideoCacheManager videoCacheManager = VideoCacheManager
                        .from(DatabaseHelper.getInstance(context));
                videoCacheManager.updateLoadType(placementId, status);

                if (ad != null)
                    videoCacheManager.saveAd(ad, placementId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Drops the listener, the pending tokens and the handler; afterwards notifyAdLoaded and
     * notifyLoadError deliver nothing.
     */
    private void release() {
        try {
            adListener = null;
            if (null != uuidTokens)
                uuidTokens.clear();
            handler = null;
        } catch (Exception e) {

        }
    }

    /**
     * Returns the placement's saved ads only while the first one is younger than the cache TTL.
     * Example: with a TTL of 3,600,000 ms and a first ad loaded two hours ago, it returns null and
     * sets the cache state back to 1. A null Context, an empty list or any exception also gives
     * null.
     */
    private List<AdData> getCachedAds() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                VideoCacheManager videoCacheManager = VideoCacheManager
                        .from(DatabaseHelper.getInstance(context));
                List<AdData> result = videoCacheManager.getAds(placementId);

                if (result != null && result.size() > 0) {
                    if (cacheConfig == null) {
                        cacheConfig = AdConfigManager.from(SdkContext.getInstance().getAppContext()).get(SdkContext.getInstance().getAppId());
                    }

                    long ttl = cacheConfig.getCacheTtl();
                    AdData firstAd = result.get(0);
                    if ((System.currentTimeMillis() - firstAd.getLoadTime()) > ttl) {
                        videoCacheManager.updateLoadType(placementId, 1);
                        return null;
                    } else
                        return result;

                }
            }
        } catch (Exception e) {

        }

        return null;

    }

    /**
     * Registers the current adType for the placement again, as loadAd does first.
     */
    private void resetLoad() {
        SdkContext.getInstance().setAdType(placementId, adType);
    }

    /**
     * Delivers on the calling thread and does nothing without a listener.
     */
    private void notifyAdLoaded(List<Ad> data) {
        Logger.debug(TAG, "onLoadAdCallback");
        if (adListener != null) {
            adListener.onAdLoaded(data);
        }
    }

    /**
     * Used by CampaignLoadCallback and by every error path here; without a listener the error is
     * dropped.
     */
    void notifyLoadError(AdError error) {
        if (adListener != null) {
            Logger.debug(TAG, "onLoadErrorCallback");
            adListener.onLoadError(error);
        }
    }
}
