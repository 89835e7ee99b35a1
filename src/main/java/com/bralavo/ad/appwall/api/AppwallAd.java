/*
 * Loads one unit's ads through AdLoader and lists them in a full-screen dialog, one row per ad,
 * with AdPresenter reporting each bound row and making it open its ad. fill and show may run in
 * either order. The ads list and the filled and filling flags are shared by the load callback and
 * the dialog's adapter, so a load that lands after show refreshes the open list. show starts a
 * load only when none has finished or is running. Dismissing the dialog removes the click
 * listeners the presenter set.
 */
package com.bralavo.ad.appwall.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavo.ad.common.base.AdLoader;
import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App wall: a full-screen list of one unit's ads over the activity. Each row opens its ad.
 */
public class AppwallAd {
    static final String TAG = "AppwallAd";
    /**
     * Sent as the request type by the loader and as the type of impression reports by the
     * presenter.
     */
    static final int AD_TYPE = 4;

    private final Activity activity;
    private final String unitId;
    /**
     * The adapter reads this list directly; it is replaced only inside onAdLoaded, which AdRequest
     * delivers on the main thread and which notifies the adapter right after.
     */
    private final List<Ad> ads = new ArrayList<>();
    /**
     * filled stays false after a load error, so the next show tries again; filling keeps show from
     * starting a second load while one runs.
     */
    private boolean filled;
    private boolean filling;
    /**
     * Null until the first show; a load that finishes before then fills ads with no view to
     * refresh.
     */
    private AdsAdapter adapter;
    private AdPresenter presenter;

    public AppwallAd(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    /**
     * Loads the unit's ads for the next show().
     */
    public void fill() {
        // Set before the request goes out, so a show called in the meantime does not call fill
        // again.
        filling = true;
        AdLoader loader = new AdLoader(activity, unitId);
        loader.setType(AD_TYPE);
        loader.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(List<Ad> list) {
                // Clear then add: a second fill replaces the list rather than appending to it.
                ads.clear();
                ads.addAll(list);
                filled = true;
                filling = false;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoadError(AdError error) {
                // Only filling is reset; filled keeps its old value, so a list from an earlier
                // successful load stays shown.
                filling = false;
                Logger.e(TAG, "appwall load error: " + error.getMessage());
            }

            @Override
            public void onAdfilled() {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
            }

            @Override
            public void onAdClickEnd(Ad ad) {
            }
        });
        loader.load();
    }

    /**
     * Opens the wall. Shown before a fill has started, it loads the ads and lists them when they
     * arrive.
     */
    public void show() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceUtil.getResId(activity, "bralavo_appwall", "layout"));
        ListView listView = dialog.findViewById(ResourceUtil.getResId(activity,
                "bralavo_appwall_brListView", "id"));
        // A fresh presenter for each show; the dismiss listener below releases this one, and rows
        // bound while the dialog is open register their click views with it.
        presenter = new AdPresenter(unitId, activity, AD_TYPE);
        adapter = new AdsAdapter();
        listView.setAdapter(adapter);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                presenter.release();
            }
        });
        dialog.show();
        // Example: show before any fill finds both flags false and loads; show while a load runs
        // leaves onAdLoaded to fill the list.
        if (!filled && !filling) {
            fill();
        }
    }

    final class AdsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public Object getItem(int position) {
            return ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(activity).inflate(ResourceUtil.getResId(activity,
                        "bralavo_appwall_app_item", "layout"), parent, false);
            }
            Ad ad = ads.get(position);
            final ImageView icon = row.findViewById(ResourceUtil.getResId(activity,
                    "bralavo_appwall_ivIcon", "id"));
            TextView name = row.findViewById(ResourceUtil.getResId(activity,
                    "bralavo_appwall_tvAppName", "id"));
            TextView desc = row.findViewById(ResourceUtil.getResId(activity,
                    "bralavo_appwall_tvAppDesc", "id"));
            Button download = row.findViewById(ResourceUtil.getResId(activity,
                    "bralavo_appwall_btnDownload", "id"));

            name.setText(ad.getTitle());
            desc.setText(ad.getBody());
            download.setText(ad.getCta());
            // The tag keeps a late icon of a recycled row from replacing the current one.
            icon.setTag(ad.getIconUrl());
            // Clearing first keeps a recycled row from showing the previous ad's icon until the
            // new one arrives.
            icon.setImageDrawable(null);
            ImageLoader.getInstance(activity).load(ad.getIconUrl(), new ImageLoadCallback() {
                @Override
                public void onSuccessLoad(Bitmap bitmap, String url) {
                    if (url != null && url.equals(icon.getTag())) {
                        icon.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFailedLoad(String reason, String url) {
                    Logger.d(TAG, "icon failed: " + reason);
                }
            });
            // Both the whole row and the download button open the ad; every call also reports an
            // impression, so a row scrolled back into view is reported again.
            presenter.bindAd(ad, row, Arrays.asList(row, download));
            return row;
        }
    }
}
