/*
 * Shows an ad's icon, title and call-to-action button on a translucent black overlay. initData
 * fills the views from AdData and styles the button from VideoConfig; button taps go to the
 * listener's onAdClicked. clickStart and clickEnd bracket the work that follows a tap. The first
 * disables the button and shows a loading animation. The second re-enables the button, hides the
 * loading view and hides the whole overlay.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavo.core.model.AdData;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.video.api.VideoConfig;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.video.player.PlayerListener;

public class PlayingCTAView extends LinearLayout {
	
	private AdData adInfo;
	VideoConfig config;
	RecycleImageView iconView;
	TextView nameView;
	TextView downloadButton;
	LoadingView loadingView;

	public PlayingCTAView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(ResourceUtil.getResId(getContext(), "bralavo_video_cta_view", "layout"), this);
		iconView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_cta_app_icon", "id"));
		nameView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_cta_app_name", "id"));
		downloadButton = findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_cta_download", "id"));
		loadingView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_cta_loading_view", "id"));
		// Black with alpha 0x99, that is 153 of 255, about 60% opaque.
		setBackgroundColor(0x99000000);
		// The empty listener makes the overlay clickable, so it consumes taps instead of letting
		// them reach views underneath.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	public void initData(final AdData adInfo, VideoConfig config, final PlayerListener adListener) {

		this.adInfo = adInfo;
		this.config = config;
		if(this.adInfo != null) {


			if(iconView != null) {
				// The tag records which icon URL this view currently wants. The load callback
				// compares against it, so a late result for an earlier URL is ignored.
				iconView.setTag(this.adInfo.getIconUrl());
				// Clears any previous icon and shows the placeholder background until a bitmap
				// arrives.
				iconView.setImageDrawable(null);
				iconView.setBackgroundColor(getResources().getColor(ResourceUtil.getResId(getContext(), "bralavo_videoad_icon_bg", "color")));
				ImageLoader.getInstance(getContext()).load(this.adInfo.getIconUrl(),
						new ImageLoadCallback() {
						public void onSuccessLoad(final Bitmap bmp, final String requestUrl) {
							try {
								String tagUrl = (String) iconView.getTag();
								if(tagUrl.equals(requestUrl)) {
									// A null or recycled bitmap keeps the placeholder background.
									// The transparent background is used only once a usable image
									// is set.
									if (bmp!=null && !bmp.isRecycled()) {
										iconView.setImageBitmap(bmp);
										iconView.setBackgroundColor(getResources().getColor(ResourceUtil.getResId(getContext(), "bralavo_videoad_component_transparent", "color")));
									} else {
										iconView.setBackgroundColor(getResources().getColor(ResourceUtil.getResId(getContext(), "bralavo_videoad_icon_bg", "color")));
									}
								}
							} catch(Exception e) {
								//nothing to do
							}
						}
						// A failed load leaves the placeholder background in place.
						public void onFailedLoad(final String requestUrl, final String error) {
						}
					});
			}
			if(nameView != null) {
				nameView.setText(adInfo.getTitle());
			}
			if(downloadButton != null) {
				downloadButton.setText(adInfo.getCta());
				downloadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(adListener != null) {
							adListener.onAdClicked();
						 }
					}
				});
			}

			// The config colors are resource ids passed to getColor. A background id of zero or less
			// falls back to the default color, in a pill with a 20dp corner radius. The text color
			// is applied only when its id is positive; otherwise the layout's color stays.
			if(this.config != null && this.config.getButtonBgColor() > 0) {
				GradientDrawable colorDrawable = new GradientDrawable();
				colorDrawable.setColor(this.getContext().getResources().getColor(this.config.getButtonBgColor()));
				colorDrawable.setCornerRadius(ResourceUtil.dip2px(getContext(), 20));
				downloadButton.setBackgroundDrawable(colorDrawable);
			} else {
				GradientDrawable colorDrawable = new GradientDrawable();
				colorDrawable.setColor(this.getContext().getResources().getColor(ResourceUtil.getResId(getContext(), "bralavo_videoad_button_bg_color", "color")));
				colorDrawable.setCornerRadius(ResourceUtil.dip2px(getContext(), 20));
				downloadButton.setBackgroundDrawable(colorDrawable);
			}

			if(config != null && config.getButtonTextColor() > 0) {
				downloadButton.setTextColor(this.getContext().getResources().getColor(this.config.getButtonTextColor()));
			}
		}
	}
	
	/**
	 * Disables the button so it cannot be tapped again while the loading animation runs.
	 */
	public void clickStart() {
		downloadButton.setClickable(false);
		loadingView.startAnimation();
		loadingView.setVisibility(View.VISIBLE);
	}
	
	public void clickEnd() {
		downloadButton.setClickable(true);
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		// Besides undoing clickStart, this hides the whole overlay.
		setVisibility(View.GONE);
	}
	
}
