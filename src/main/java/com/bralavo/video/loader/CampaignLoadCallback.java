/*
 * Turns the server's campaign answer into a loaded video ad for VideoAdLoader. Each returned
 * AdData gets the loader's load type and a rating adjustment. Campaigns whose package is already
 * installed are set aside as install records, and the rest, capped by maxCount and excluding
 * status 99, are recorded as impressions. The loader's paging offset is then advanced or reset and
 * saved to SharedPrefs, and the first accepted ad goes to loader.downloadVideo; otherwise an error
 * reaches the loader's listener. All state lives in the loader's fields, which this class reads
 * and writes directly.
 */
package com.bralavo.video.loader;

import android.content.Context;

import com.bralavo.privacy.AdConstants;
import com.bralavo.core.common.LoadCallback;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.ImpressionDao;
import com.bralavo.core.model.AdData;
import com.bralavo.core.model.ImpressionRecord;
import com.bralavo.core.model.CampaignResponse;
import com.bralavo.core.model.InstallRecord;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.video.api.VideoAdError;

import java.util.ArrayList;
import java.util.List;

final class CampaignLoadCallback
implements LoadCallback {
    /**
     * The loader whose request this answers; its offset is written here as well as read.
     */
    final VideoAdLoader loader;

    CampaignLoadCallback(VideoAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onSuccess(CampaignResponse response) {
        try {
            Logger.debug(VideoAdLoader.TAG, "load campaign onSuccess");

            if (response != null) {
                List<AdData> campaigns = response.getAds();
                Context context = loader.contextRef.get();
                boolean pendingInstall = false;
                List<Ad> campaignList = new ArrayList<>();
                // A null or empty ad list only resets and saves the offset (see the else branch)
                // and tells the listener nothing.
                if (campaigns != null && campaigns.size() > 0) {

                    AdData currentAd = null;
                    for (int i = 0; i < campaigns.size(); ++i) {
                        Ad campaign = campaigns.get(i);
                        currentAd = (AdData) campaign;
                        currentAd.setLoadType(loader.loadType);

                        // Ratings below 3 are raised to 4 or 5 depending on the id's parity
                        if (currentAd.getRating() < 3) {
                            // The id must parse as a long. For example id 12 is even and gets 4.0,
                            // and id 7 gets 5.0.
                            long adId = Long.parseLong(currentAd.getId());

                            if (adId % 2 == 0) {
                                currentAd.setRating(4.0);
                            } else {
                                currentAd.setRating(5.0);
                            }
                        }
                        // Images are preloaded for every cacheable campaign, installed or not,
                        // before the filter below runs.
                        if (currentAd.shouldCache())
                            loader.requestManager.preloadImages(currentAd);

                        if (!SdkContext.isInstalled(campaign.getPackageName())) {
                            // The index counts installed campaigns too. With maxCount 1, if
                            // campaign 0 is installed, campaign 1 has i = 1 and is dropped, so the
                            // load ends with code 4.
                            if (i < loader.maxCount)
                                campaignList.add(campaign);
                        } else if (SdkContext.getInstallQueue() != null) {
                            InstallRecord installRecord = new InstallRecord(
                                    campaign.getId(), campaign.getPackageName(),
                                    System.currentTimeMillis());
                            SdkContext.record(installRecord);
                            pendingInstall = true;
                        }
                    }

                    if (pendingInstall)
                        SdkContext.getInstance().flush();


                    // accepted collects the campaigns accepted for this load, meaning those with a
                    // status other than 99. Each one is recorded in ImpressionDao at most once per
                    // placement.
                    List<AdData> accepted = null;
                    if (campaignList.size() > 0) {
                        accepted = new ArrayList<>();
                        // If the Context is gone, accepted stays empty and the load ends with APP
                        // INSTALLED (code 4).
                        if (context != null) {
                            ImpressionDao impressionDao = ImpressionDao.of(DatabaseHelper.getInstance(context));
                            // clear() runs before the exists() checks below, so those checks see
                            // the table as it stands after it.
                            impressionDao.clear();
                            for (int i = 0; i < campaignList.size(); ++i) {
                                AdData ad = (AdData) campaignList.get(i);
                                // Status 99 campaigns are skipped, so a list made only of them
                                // also ends with code 4.
                                if (i < loader.maxCount && ad.getStatus() != 99) {
                                    accepted.add(ad);
                                    // A record is only inserted when none exists yet for this id
                                    // and placement; it starts with status 0 and the current time.
                                    if (!impressionDao
                                            .exists(ad.getId(), loader.placementId)) {
                                        ImpressionRecord impressionRecord = new ImpressionRecord();
                                        impressionRecord.setId(ad.getId());
                                        impressionRecord.setUnitId(ad.getSubId());
                                        impressionRecord.markNew();
                                        impressionRecord.setStatus(0);
                                        impressionRecord.setTimestamp(System.currentTimeMillis());
                                        impressionDao.insert(impressionRecord, loader.placementId);
                                    }
                                }
                            }
                        }
                    }

                    if (accepted != null && accepted.size() > 0) {
                        // Example: offset 3 with one accepted ad becomes 4 and is saved under
                        // offset_ plus the placement id. An empty result resets it to
                        // UNSET_OFFSET, so the next request starts over.
                        loader.offset += accepted.size();
                        SharedPrefs.putInt(loader.contextRef.get(), AdConstants.PREFS_FILE,
                                "offset_" + loader.placementId, loader.offset);
                    } else {
                        loader.offset = VideoAdLoader.UNSET_OFFSET;
                        SharedPrefs.putInt(loader.contextRef.get(), AdConstants.PREFS_FILE,
                                "offset_" + loader.placementId, loader.offset);
                    }

                    if (null != accepted && accepted.size() > 0) {
                        AdData ad = accepted.get(0);
                        // Only the first accepted ad is downloaded; the others were still counted
                        // in the offset and recorded above.
                        loader.downloadVideo(ad);
                    } else {
                        VideoAdError error = new VideoAdError();
                        error.setMessage("APP INSTALLED");
                        error.setCode(4);
                        loader.notifyLoadError(error);
                    }
                } else {
                    loader.offset = VideoAdLoader.UNSET_OFFSET;
                    SharedPrefs.putInt(loader.contextRef.get(), AdConstants.PREFS_FILE,
                            "offset_" + loader.placementId, loader.offset);
                }
            }
        } catch (Exception e) {
            AdError error = new AdError();
            error.setCode(3);
            error.setMessage("SERVER ERROR");
            loader.notifyLoadError(error);
        }
    }

    @Override
    public final void onFailed(String message) {
        Logger.debug(VideoAdLoader.TAG, "load campaign onFailed");
        // The offset is reset before reporting, so the next load starts from the beginning.
        loader.offset = VideoAdLoader.UNSET_OFFSET;
        SharedPrefs.putInt(loader.contextRef.get(), AdConstants.PREFS_FILE,
                "offset_" + loader.placementId, loader.offset);

        // When checkNetwork finds no network it already reports code 2 and returns false, so only
        // one error reaches the listener here.
        if (loader.checkNetwork(loader.contextRef.get())) {
            VideoAdError error = new VideoAdError();
            error.setCode(3);
            error.setMessage("SERVER ERROR");
            loader.notifyLoadError(error);
        }
    }
}
