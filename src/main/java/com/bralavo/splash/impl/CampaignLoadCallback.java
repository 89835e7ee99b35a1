/*
 * Takes the response to the campaign request that SplashAdLoader sends and turns it into stored
 * splash ads for that loader. onSuccess tags each returned ad with the loader's load mode, adjusts
 * low ratings, preloads images when asked, records packages that are already installed through
 * SdkContext and keeps up to adCount of the rest. It then records impressions for the kept ads
 * whose status is not 99 and hands them to owner.preloadIcons, which stores them and notifies the
 * listener. An empty ad list or a failure resets the loader's persisted offset to 0 and reports
 * code 3.
 */
package com.bralavo.splash.impl;

import android.content.Context;

import com.bralavo.core.db.ImpressionDao;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.model.AdData;
import com.bralavo.core.model.CampaignResponse;
import com.bralavo.core.model.ImpressionRecord;
import com.bralavo.core.model.InstallRecord;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.privacy.AdConstants;
import com.bralavo.core.common.LoadCallback;
import com.bralavo.privacy.SdkContext;

import java.util.ArrayList;
import java.util.List;

final class CampaignLoadCallback implements LoadCallback {
    /**
     * Loader whose fields (contextRef, loadMode, adCount, slotId, offset, requestManager) this
     * callback reads and updates.
     */
    final SplashAdLoader owner;
    /**
     * When true, onFailed and exceptions in onSuccess send no error to the listener; the offset
     * reset in onFailed still happens.
     */
    private boolean cancelled;

    CampaignLoadCallback(SplashAdLoader adLoader) {
        this.owner = adLoader;
        // Stays false unless the loader sets it before the request is sent.
        this.cancelled = false;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public final void onSuccess(CampaignResponse resp) {
        try {
            Logger.info(SplashAdLoader.TAG, "load campaign onSuccess");
            // A null response does nothing at all: no error and no listener call.
            if (resp != null) {
                List<AdData> result = resp.getAds();
                // May be null if the weak reference was cleared; then no impressions are recorded,
                // filterAds stays empty and preloadIcons ends with error code 4.
                Context context = this.owner.contextRef.get();
                List<Ad> ads = new ArrayList<>();
                if (result != null && result.size() > 0) {
                    boolean pendingInstall = false;
                    for (int i = 0; i < result.size(); ++i) {
                        AdData ad = result.get(i);
                        ad.setLoadType(this.owner.loadMode);
                        // ratings below 3 are raised to 4 or 5 by the parity of the id
                        if (ad.getRating() < 3.0D) {
                            // Long.parseLong throws on a non-numeric id, which lands in the catch
                            // below. Example: id 12 gets 4.0 and id 7 gets 5.0.
                            if (Long.parseLong(ad.getId()) % 2L == 0L) {
                                ad.setRating(4.0D);
                            } else {
                                ad.setRating(5.0D);
                            }
                        }
                        if (ad.shouldCache()) {
                            this.owner.requestManager.preloadImages(ad);
                        }

                        // Installed ads are never offered; their install is recorded only when
                        // SdkContext has an install queue.
                        if (SdkContext.isInstalled(ad.getPackageName())) {
                            if (SdkContext.getInstallQueue() != null) {
                                SdkContext.record(new InstallRecord(ad.getId(), ad.getPackageName(), System
                                        .currentTimeMillis()));
                                pendingInstall = true;
                            }
                        } else {
                            // At most adCount uninstalled ads are kept; installed ones do not
                            // count.
                            if (ads.size() < this.owner.adCount) {
                                ads.add(ad);
                            }
                        }
                    }
                    // A single flush after the loop covers every install record added during it.
                    if (pendingInstall) {
                        SdkContext.getInstance().flush();
                    }
                    List<Ad> filterAds = new ArrayList<>();
                    // Stays 1 when no ad is kept; otherwise the last kept ad's value wins and
                    // becomes the count stored for the slot.
                    int cacheCount = 1;
                    if (ads.size() > 0) {
                        filterAds = new ArrayList<>();
                        if (context != null) {
                            ImpressionDao impressionDao = ImpressionDao.of(DatabaseHelper.getInstance(context));
                            // Called before the loop below, so it never removes the records that
                            // loop inserts.
                            impressionDao.clear();
                            for (int i = 0; i < ads.size(); i++) {
                                AdData ad = (AdData) ads.get(i);
                                // Always true here, since ads was already capped at adCount in the
                                // first loop.
                                if (i < this.owner.adCount) {
                                    // Ads with status 99 are left out of filterAds and get no
                                    // impression record.
                                    if (ad.getStatus() != 99) {
                                        cacheCount = ad.getCacheCount();
                                        filterAds.add(ad);
                                        // Checked per slot so an ad already recorded for slotId is
                                        // not inserted twice.
                                        if (!impressionDao.exists(ad.getId(), this.owner.slotId)) {
                                            ImpressionRecord impressionRecord = new ImpressionRecord();
                                            impressionRecord.setId(ad.getId());
                                            impressionRecord.setUnitId(ad.getSubId());
                                            impressionRecord.markNew();
                                            impressionRecord.setStatus(0);
                                            impressionRecord.setTimestamp(System.currentTimeMillis());
                                            impressionDao.insert(impressionRecord, this.owner.slotId);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // Runs even when filterAds is empty; preloadIcons then finishes at once,
                    // resets the offset and reports code 4.
                    this.owner.preloadIcons(filterAds, 0, new ArrayList<Ad>(), cacheCount);
                } else {
                    // An empty or null ad list restarts paging: the offset goes to 0 in memory and
                    // in prefs under offset_<slotId>, then code 3 is reported whatever cancelled
                    // holds.
                    this.owner.offset = 0;
                    SharedPrefs.putInt(owner.contextRef.get(), AdConstants.PREF_NAME,
                            "offset_" + this.owner.slotId, this.owner.offset);
                    AdError error = new AdError();
                    error.setCode(3);
                    error.setMessage("SERVER ERROR");
                    this.owner.notifyLoadError(error);
                }
            }
        } catch (Exception e) {
            if (!this.isCancelled()) {
                AdError error = new AdError();
                error.setCode(3);
                error.setMessage("SERVER ERROR");
                this.owner.notifyLoadError(error);
            }

        }

    }

    @Override
    public final void onFailed(String error) {
        Logger.info(SplashAdLoader.TAG, "load campaign onFailed");
        // Paging restarts at offset 0 before any error is reported.
        this.owner.offset = 0;
        SharedPrefs.putInt(owner.contextRef.get(), AdConstants.PREF_NAME,
                "offset_" + this.owner.slotId, this.owner.offset);
        if (!this.isCancelled()) {
            AdError err = new AdError();
            err.setCode(3);
            err.setMessage("SERVER ERROR");
            this.owner.notifyLoadError(err);
        }

    }
}
