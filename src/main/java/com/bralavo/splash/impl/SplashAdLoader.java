/*
 * Loads splash ads for one slot, serving them from the campaign database when a fresh cache exists
 * and otherwise asking the server for new campaigns. loadAds, fetchAds and hasAds each read the
 * cache through getCachedAds, skip ads whose package is already installed and, when none are left,
 * reset the stored count to 1; loadAds then sends a new request. requestCampaign first runs
 * TokenTask, whose token comes back through tokenMap, then builds an AdRequest on the main thread
 * with a CampaignLoadCallback. That callback hands the kept ads to preloadIcons, which downloads
 * each icon and image in turn, stores the ads that succeed, moves the persisted paging offset and
 * notifies the AdListener.
 */
package com.bralavo.splash.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.bralavo.core.request.AdRequestManager;
import com.bralavo.core.request.AdRequestor;
import com.bralavo.core.request.RequestState;
import com.bralavo.core.request.TaskListener;
import com.bralavo.core.db.CampaignDao;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.ImpressionDao;
import com.bralavo.core.model.AdData;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.config.AdConfig;
import com.bralavo.core.config.AdConfigManager;
import com.bralavo.core.config.CachedAd;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.privacy.AdConstants;
import com.bralavo.core.common.AdRequest;
import com.bralavo.privacy.SdkContext;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SplashAdLoader {
    public static final int FLAG_NONE = 0;
    /**
     * A strategy count equal to this is replaced by adCount in resolveCount.
     */
    public static final int DEFAULT_COUNT = -2;

    static String TAG = SplashAdLoader.class.getSimpleName();
    private AdListener adListener;
    String slotId;
    /**
     * Weak so the loader does not hold the caller's context; several paths skip their work when
     * get() returns null.
     */
    WeakReference<Context> contextRef;
    /**
     * Fetched lazily from AdConfigManager for the app id; supplies the cache TTL used in
     * getCachedAds.
     */
    AdConfig cacheConfig;
    DatabaseHelper dbHelper;
    AdRequestManager requestManager;
    /**
     * Fetched lazily per slot from AdCacheManager; its page size bounds the offset and its count
     * sets the request page size.
     */
    CachedAd strategy;
    /**
     * Set to 1 by the constructor; caps the ads read from cache, the ads kept from a response and
     * the request limit.
     */
    int adCount;
    int adType;
    /**
     * Paging offset sent with each request and persisted under offset_<slotId>, so a new loader
     * for the same slot resumes it; it grows by the number of ads stored and drops to 0 on failure
     * or an empty result.
     */
    int offset;
    String extraData;
    /**
     * Copied onto each returned ad; only the values 1 and 2 are also sent as the request load
     * type.
     */
    int loadMode = FLAG_NONE;

    /**
     * Holds the token TokenTask fetched for a request, keyed by that request's UUID, until the
     * request takes and removes it.
     */
    Map<UUID, String> tokenMap = new HashMap<>();

    public SplashAdLoader(Context context, String slotId) {
        this.contextRef = new WeakReference<>(context);
        this.slotId = slotId;
        this.adCount = 1;
        this.requestManager = new AdRequestManager(context, slotId);
        // Restores the offset a previous loader saved for this slot, or 0 if none was saved.
        this.offset = SharedPrefs.getInt(contextRef.get(), AdConstants.PREF_NAME,
                "offset_" + this.slotId,0);
    }

    /**
     * Set loadAd listener
     */
    public final void setAdListener(AdListener listener) {
        adListener = listener;
    }

    private int getLoadMode() {
        return loadMode;
    }

    private void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    private int getAdType() {
        return this.adType;
    }

    public final void resetAdType() {
        // Sent as text with the next request and registered with SdkContext by reportLoad.
        this.adType = 279;
    }

    public final void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * load
     */
    public final void loadAds() {
        try {
            // Registers this slot's ad type with SdkContext before the cache is read.
            reportLoad();
            Context context = contextRef.get();
            List<AdData> cachedAds = getCachedAds();
            List<Ad> newAds = new ArrayList<>();
            // With no fresh cache, a request is sent only while the context is still available.
            if (cachedAds == null || !(cachedAds.size() > 0)) {
                if (context != null) {
                    requestCampaign(context);
                }
            } else {
                for (int i = 0; i < cachedAds.size(); i++) {
                    Ad ad = cachedAds.get(i);
                    if (context != null) {
                        // Installed packages are marked in the campaign table instead of being
                        // offered; with a cleared context nothing is kept, which leads to a new
                        // request below.
                        if (!SdkContext.isInstalled(ad.getPackageName())) {
                            newAds.add(ad);
                        } else {
                            /**
                             * mark  install state
                             */
                            CampaignDao.of(DatabaseHelper.getInstance(context)).markInstalled(ad.getId(), slotId);
                        }
                    }
                }

                if (newAds.size() > 0) {
                    // Only onAdfilled is signalled here; the ads themselves come from fetchAds,
                    // not through the listener.
                    notifyFilled();
                } else {
                    /**
                     * request new ads
                     */
                    CampaignDao.of(DatabaseHelper.getInstance(context)).setCount(slotId, 1);
                    requestCampaign(context);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns up to adCount uninstalled ads from a fresh cache, or null when the context is gone,
     * the cache is empty or expired, none qualify or anything throws; it never returns an empty
     * list.
     */
    public final List<Ad> fetchAds() {
        try {
            List<Ad> newAds;
            reportLoad();
            Context context = contextRef.get();
            if (context != null) {
                SplashAdCore.clearShownTimes();
                List<AdData> cachedAds = getCachedAds();
                newAds = new ArrayList<>();
                if (cachedAds != null && cachedAds.size() > 0) {
                    for (int i = 0; i < cachedAds.size(); i++) {
                        Ad ad = cachedAds.get(i);
                        // Only the first adCount cached ads are considered; the loop stops at the
                        // first index past that.
                        if (i < adCount) {
                            if (!SdkContext.isInstalled(ad.getPackageName())) {
                                newAds.add(ad);
                            }
                            CampaignDao.of(DatabaseHelper.getInstance(context)).markInstalled(ad.getId(), slotId);
                        } else {
                            break;
                        }
                    }
                    if (newAds.size() > 0) {
                        return newAds;
                    } else {
                        CampaignDao.of(DatabaseHelper.getInstance(context)).setCount(slotId, 1);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Runs the same scan as fetchAds but only reports whether any qualifying ad exists; here just
     * installed ads are marked, and the count is reset to 1 when none qualify.
     */
    public final boolean hasAds() {
        try {
            reportLoad();
            Context context = contextRef.get();
            if (context != null) {
                SplashAdCore.clearShownTimes();
                List<AdData> cachedAds = getCachedAds();
                List<Ad> newAds = new ArrayList<>();
                if (cachedAds != null && cachedAds.size() > 0) {
                    for (int i = 0; i < cachedAds.size(); i++) {
                        Ad ad = cachedAds.get(i);
                        if (i < adCount) {
                            if (!SdkContext.isInstalled(ad.getPackageName())) {
                                newAds.add(ad);
                            } else {
                                CampaignDao.of(DatabaseHelper.getInstance(context)).markInstalled(ad.getId(),
                                        slotId);
                            }
                        } else {
                            break;
                        }
                    }
                    if (newAds.size() > 0) {
                        return true;
                    } else {
                        CampaignDao.of(DatabaseHelper.getInstance(context)).setCount(slotId, 1);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns false only when the app holds ACCESS_NETWORK_STATE and no network is available;
     * without that permission, or if the check throws, the request goes ahead. isCancelled decides
     * whether the failure is reported as code 2.
     */
    private boolean checkNetwork(Context context, boolean isCancelled) {
        try {
            if (ResourceUtil.hasPermission("android.permission.ACCESS_NETWORK_STATE", context)
                    && !ResourceUtil.isNetworkAvailable(context)) {
                if (!isCancelled) {
                    AdError error = new AdError();
                    error.setCode(2);
                    error.setMessage("NETWORK ERROR");
                    notifyLoadError(error);
                }
                return false;
            }
        } catch (Exception e) {

        }

        return true;
    }

    private void requestCampaign(final Context context) {
        try {
            if (checkNetwork(context, true)) {
                final boolean cancelled = true;
                // Ties the TokenTask to this request so the runnable below reads back its own
                // token from tokenMap.
                final UUID uuid = DeviceUtil.newUuid();
                TokenTask tokenTask = new TokenTask(this, uuid, context);
                // TokenTask runs first; the request is built only after status SUCCESS, on a
                // runnable posted through SdkContext.
                new AdRequestor(context).request(tokenTask, new TaskListener() {
                    @Override
                    public final void onStatusChanged(int status) {
                        if (status == RequestState.SUCCESS) {
                            SdkContext.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Connectivity is checked again because the token step
                                        // runs first and the network may have changed in between.
                                        if (checkNetwork(context, cancelled)) {
                                            if (cacheConfig == null) {
                                                cacheConfig = AdConfigManager.from(SdkContext.getInstance().getAppContext())
                                                        .get(SdkContext.getInstance().getAppId());
                                            }
                                            if (strategy == null) {
                                                strategy = AdCacheManager.getInstance(SdkContext.getInstance()
                                                        .getAppContext()).get(slotId, 42);
                                            }
                                            AdRequest request = new AdRequest(context, slotId,false);
                                            CampaignLoadCallback callback = new CampaignLoadCallback(
                                                    SplashAdLoader.this);
                                            // The callback gets the same cancelled value, which
                                            // governs its own error reporting.
                                            callback.setCancelled(cancelled);
                                            request.setCallback(callback);
                                            request.init();
                                            request.setAdType(adType + "");
                                            request.setExtraData(extraData);
                                            // start paging from the beginning once the offset runs past the pages
                                            if (offset > (strategy.getPageSize() * adCount)) {
                                                offset = 0;
                                                SharedPrefs.putInt(contextRef.get(), AdConstants.PREF_NAME,
                                                        "offset_" + slotId, offset);
                                            }
                                            request.setOffset(offset);
                                            request.setLimit(adCount);
                                            // When the resolved count is not positive, page size,
                                            // load type, recent ids, token, source and cancelled
                                            // are all left unset, yet the request is still sent.
                                            int count = resolveCount(strategy.getCount());
                                            if (count > 0) {
                                                request.setPageSize(count);
                                                if (loadMode == 2 || loadMode == 1) {
                                                    request.setLoadType(loadMode);
                                                }
                                                JSONArray recentIds = new JSONArray();
                                                ImpressionDao impressionDao = ImpressionDao.of(DatabaseHelper
                                                        .getInstance(context));
                                                // Stored impression ids are sent as a JSON
                                                // array; the field is omitted when there are none.
                                                long[] ids = impressionDao.getRecentIds(slotId);
                                                if (ids != null) {
                                                    for (long id : ids) {
                                                        recentIds.put(id);
                                                    }
                                                }
                                                if (recentIds.length() > 0) {
                                                    request.setRecentIds(recentIds.toString());
                                                }
                                                // The token is removed once used so tokenMap does
                                                // not keep an entry for each request.
                                                if (tokenMap != null && tokenMap.containsKey(uuid)) {
                                                    request.setToken(tokenMap.get(uuid));
                                                    tokenMap.remove(uuid);
                                                }
                                                request.setSource("1");
                                                request.setCancelled(cancelled);
                                            }
                                            request.send(true);
                                        }

                                    } catch (Exception e) {
                                        if (!cancelled) {
                                            AdError error = new AdError();
                                            error.setCode(3);
                                            error.setMessage("SERVER ERROR");
                                            notifyLoadError(error);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    /**
     * Examples: -2 gives adCount (1 by default), 0 or -5 give -1, and 3 stays 3.
     */
    private int resolveCount(int count) {
        if (count == DEFAULT_COUNT) {
            count = adCount;
        } else if (count <= 0) {
            count = -1;
        }
        return count;
    }

    /**
     * Writes count as the slot's stored count, then inserts each ad, which must be an AdData, for
     * this slot; any exception, including a failed cast, is swallowed.
     */
    private void saveAds(List<Ad> ads, int count) {
        try {
            Context context = contextRef.get();
            if (context != null) {
                CampaignDao dao = CampaignDao.of(DatabaseHelper.getInstance(context));
                dao.setCount(slotId, count);
                if (ads != null && ads.size() > 0) {
                    for (Ad ad : ads) {
                        dao.insert((AdData) ad, slotId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void notifyAdLoaded(final List<Ad> ads) {
        Logger.info(TAG, "onLoadAdCallback");
        if (adListener != null) {
            adListener.onAdLoaded(ads);
        }
    }

    final void notifyFilled() {
        Logger.info(TAG, "onFillCallback");
        if (adListener != null) {
            adListener.onAdfilled();
        }
    }

    /**
     * Errors are dropped, not queued, while no listener is set.
     */
    void notifyLoadError(AdError err) {
        if (adListener != null) {
            Logger.info(TAG, "onLoadErrorCallback");
            adListener.onLoadError(err);
        }
    }

    /**
     * Walks ads one index at a time, loading an ad's icon and then its image; each callback
     * recurses with index + 1, so the downloads run one after another. Only ads whose two loads
     * both succeed are added to loaded. Once index reaches the size of the list, count and the
     * loaded ads are stored for the slot, the offset grows by their number or returns to 0 when
     * none loaded, and the listener gets onAdfilled or error code 4. Example: three ads where the
     * second image fails store two ads and add 2 to the offset.
     */
    void preloadIcons(final List<Ad> ads, final int index, final List<Ad> loaded, final int count) {
        if (index >= ads.size()) {
            try {
                Context context = contextRef.get();
                if (context != null) {
                    CampaignDao dao = CampaignDao.of(DatabaseHelper.getInstance(context));
                    dao.setCount(slotId, count);
                    if (loaded != null && loaded.size() > 0) {
                        for (Ad ad : loaded) {
                            dao.insert((AdData) ad, slotId);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (loaded != null && loaded.size() > 0) {
                offset += loaded.size();
                SharedPrefs.putInt(contextRef.get(), AdConstants.PREF_NAME, "offset_" + slotId,
                        offset);
            }else {
                offset = 0;
                SharedPrefs.putInt(contextRef.get(), AdConstants.PREF_NAME, "offset_" + slotId,
                        offset);
            }
            if (loaded != null && loaded.size() > 0) {
                notifyFilled();
            } else {
                AdError error = new AdError();
                error.setMessage("APP INSTALLED");
                error.setCode(4);
                notifyLoadError(error);
            }
        } else {
            final Ad ad = ads.get(index);
            ImageLoader.getInstance(contextRef.get()).load(ad.getIconUrl(), new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(Bitmap icon, String url) {
                    // The image is requested only after the icon has loaded; a failure at either
                    // step skips this ad but still moves on to the next.
                    ImageLoader.getInstance(contextRef.get()).load(ad.getImageUrl(), new ImageLoadCallback() {
                        @Override
                        public void onSuccessLoad(Bitmap bitmap, String url) {
                            loaded.add(ad);
                            preloadIcons(ads, index + 1, loaded, count);
                        }

                        @Override
                        public void onFailedLoad(String reason, String url) {
                            preloadIcons(ads, index + 1, loaded, count);
                        }
                    });
                }

                @Override
                public void onFailedLoad(String reason, String url) {
                    preloadIcons(ads, index + 1, loaded, count);
                }
            });
        }
    }

    /**
     * 释放资源，解除应用和 sdk 间的强引用
     */
    private void release() {
        try {
            adListener = null;
            if (tokenMap != null) {
                tokenMap.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the cached ads for the slot, or null when the context is gone, the table has none,
     * they have expired or anything throws. Expiry is judged by the first ad's load time alone:
     * past the config's cache TTL, the stored count goes back to 1. Example: a TTL of 3600000 ms
     * and a first ad loaded 3700000 ms ago give null.
     */
    private List<AdData> getCachedAds() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                CampaignDao dao = CampaignDao.of(DatabaseHelper.getInstance(context));
                List<AdData> ads = dao.query(slotId, adCount);
                if (ads != null && ads.size() > 0) {
                    if (cacheConfig == null) {
                        AdConfigManager provider = AdConfigManager.from(SdkContext.getInstance().getAppContext());
                        cacheConfig = provider.get(SdkContext.getInstance().getAppId());
                    }
                    long expireTime = cacheConfig.getCacheTtl();
                    if (System.currentTimeMillis() - ads.get(0).getLoadTime() > expireTime) {
                        dao.setCount(slotId, 1);
                        ads = null;
                    }
                    return ads;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void reportLoad() {
        // Called at the start of each load, fetch and check so SdkContext holds this slot's
        // current adType.
        SdkContext.getInstance().setAdType(slotId, adType);
    }

}
