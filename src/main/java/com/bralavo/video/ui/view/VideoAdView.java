/*
 * Shows a fullscreen video ad panel. initData inflates the layout through initView, fills the
 * title, rating, description and call-to-action text from an AdData, and starts banner and icon
 * image loads. Each load callback applies its bitmap only while the view's tag still holds the URL
 * that was loaded. The orientation read at inflate time decides how the banner appears: in
 * portrait it is a resized image, in landscape it becomes the background of the base layout. Close
 * and click events, plus the loading-state toggles, are posted to the main looper, and the events
 * are forwarded to the PlayerListener.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.video.api.VideoConfig;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.video.player.PlayerListener;

public class VideoAdView extends RelativeLayout {
	final static String TAG = VideoAdView.class.getSimpleName();
	RecycleImageView bannerImage, iconImage, closeButton;
	TextView titleText, descText;
	AppRatingView ratingView;

	Button downloadButton;
	RelativeLayout baseLayout;

	AdData ad;
	/**
	 * Set on each initView call and read later by the banner callback, so it reflects the
	 * orientation at the most recent inflate.
	 */
	boolean isLandscape;

	/**
	 * Replaced only by a non-null argument to initData, so passing null keeps the previously set
	 * listener.
	 */
	PlayerListener listener;

	LoadingView loadingView;

	/**
	 * Bound to the main looper, so runnables posted from startClickButton, endClickButton,
	 * closeADView and clickADView touch views on the UI thread whatever thread calls them.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public VideoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoAdView(Context context) {
		super(context);
	}

	/**
	 * Runs initView and prints any exception instead of letting it propagate.
	 */
	private void initViewSafely() {
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the layout and every child id by resource name at runtime, so the layout must
	 * define these names. Each call inflates a new tree and reassigns every view field to it.
	 */
	public void initView() {
		isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		int videoLayoutId = ResourceUtil.getResourceId(getContext(), "bralavo_video_fullscreen", "layout");
		// Inflated without a parent. Its size is set only when addView attaches it with
		// MATCH_PARENT below.
		View rootView = LayoutInflater.from(getContext()).inflate(videoLayoutId, null);
		if (rootView != null) {
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			closeButton = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_icon_close", "id"));
			bannerImage = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_banner", "id"));
			iconImage = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_icon", "id"));
			titleText = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_name", "id"));
			ratingView = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_rating", "id"));
			descText = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_desc", "id"));
			downloadButton = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_download", "id"));
			loadingView = rootView
					.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_loading_view", "id"));
			ratingView.setStarNum(5, 12);

			if (!isLandscape) {
				int radius = ResourceUtil.dip2px(getContext(), 20.0F);
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setColor(getContext().getResources().getColor(
						ResourceUtil.getResourceId(getContext(), "bralavo_videoad_button_bg_color", "color")));
				gradientDrawable.setCornerRadius(radius);
				downloadButton.setBackgroundDrawable(gradientDrawable);
				// The banner gets 450/640 of the screen width. For example, a 1080 px screen gives
				// 1080*450/640 = 759 px after integer division.
				int width = DeviceUtil.getScreenWidth(getContext()) * 450 / 640;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
				if (layoutParams != null && bannerImage != null) {
					layoutParams.width = width;
					bannerImage.setLayoutParams(layoutParams);
				}

				// Raises the download button by the navigation bar height. For example, a 40 px
				// margin with a 126 px bar becomes 166 px, which keeps the button above the bar.
				if (DeviceUtil.getNavigationBarHeight(getContext()) > 0) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
					lp.bottomMargin += DeviceUtil.getNavigationBarHeight(getContext());
					downloadButton.setLayoutParams(lp);
				}

			} else {
				LinearLayout iconBottomLinearLayout = rootView
						.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_icon_Bottom", "id"));
				if (iconBottomLinearLayout != null) {
					// An alpha of 150 out of 255 makes the bottom icon strip partly see-through.
					iconBottomLinearLayout.getBackground().setAlpha(150);
				}
				// Assigned only in landscape. The landscape banner callback null-checks it before
				// painting the bitmap onto it.
				baseLayout = rootView
						.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_ad_base", "id"));
			}
			// Runs in both orientations, giving the button a rounded background in the default
			// button color. Configured colors in initData can override it later.
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setColor(getContext().getResources().getColor(
					ResourceUtil.getResourceId(getContext(), "bralavo_videoad_button_bg_color", "color")));
			gradientDrawable.setCornerRadius(ResourceUtil.dip2px(getContext(), 20.0F));
			downloadButton.setBackgroundDrawable(gradientDrawable);
			// Clears earlier children first, so repeated inflates do not stack layouts inside this
			// view.
			removeAllViews();
			addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * 填充各个控件的数据
	 */
	public boolean initData(final AdData ad, String unitId, VideoConfig videoConfig, PlayerListener listener) {
		// With no ad, nothing is inflated or bound and the caller gets false.
		if (ad == null) {
			return false;
		}
		// Inflation errors are printed and not rethrown, and filling continues with whatever views
		// were found.
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			this.listener = listener;
		}
		this.ad = ad;

		if (bannerImage != null) {
			// The tag records which URL this view expects. A callback arriving for an older ad
			// carries a different URL and is ignored.
			bannerImage.setTag(this.ad.getImageUrl());
			bannerImage.setImageDrawable(null);
			bannerImage.setBackgroundColor(
					getResources().getColor(ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
			// Kept hidden until a matching portrait load succeeds.
			bannerImage.setVisibility(View.GONE);
			ImageLoadCallback bannerCallback = new ImageLoadCallback() {

				@Override
				public void onSuccessLoad(final Bitmap bmp, final String url) {
					try {
						boolean isSameUrl = ((String) bannerImage.getTag()).equals(url);
						if (isSameUrl) {
							if (!isLandscape) {
								if (bmp == null || bmp.isRecycled()) {
									bannerImage.setBackgroundColor(getResources().getColor(
											ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
								} else {
									bannerImage.setImageBitmap(bmp);
								}
								bannerImage.setVisibility(View.VISIBLE);

								// The portrait branch makes the view visible first and only then
								// reads the bitmap size for resizing.
								int bannerWidth = bmp.getWidth();
								int bannerHeight = bmp.getHeight();

								int screenWidth = DeviceUtil.getScreenWidth(getContext());
								// Scales the height to keep the bitmap's aspect ratio at full
								// screen width. For example, a 1200x628 bitmap on a 1080 px screen
								// gives 628*1080/1200 = 565 px.
								int height = bannerHeight * screenWidth / bannerWidth;
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerImage
										.getLayoutParams();
								if (layoutParams != null) {
									layoutParams.width = screenWidth;
									layoutParams.height = height;
									bannerImage.setLayoutParams(layoutParams);
								}

							} else {
								// In landscape the banner view stays hidden. The bitmap fills the
								// base layout instead, or a default color is used when the bitmap
								// is null or recycled.
								bannerImage.setVisibility(View.GONE);
								if (baseLayout != null) {
									if (bmp == null || bmp.isRecycled()) {
										baseLayout.setBackgroundColor(getResources().getColor(ResourceUtil.getResourceId(getContext(),
												"bralavo_videoad_button_bg_color_def", "color")));
									} else {
										baseLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
									}
								}
							}

						}
					} catch (Exception e) {
					}
				}

				// A failed load changes nothing: the banner stays hidden and its placeholder color
				// remains.
				@Override
				public void onFailedLoad(final String reason, String url) {
				}
			};
			ImageLoader.getInstance(getContext()).load(this.ad.getImageUrl(), bannerCallback);
		}
		if (iconImage != null) {
			iconImage.setTag(this.ad.getIconUrl());
			iconImage.setImageDrawable(null);
			iconImage.setBackgroundColor(
					getResources().getColor(ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));

			ImageLoadCallback iconCallback = new ImageLoadCallback() {
				@Override
				public void onSuccessLoad(final Bitmap bmp, final String url) {
					try {
						// Uses the same tag check as the banner, so icon results for a replaced ad
						// are skipped.
						boolean isSameUrl = ((String) iconImage.getTag()).equals(url);
						if (isSameUrl) {
							if (bmp == null || bmp.isRecycled()) {
								iconImage.setBackgroundColor(getResources()
										.getColor(ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
							} else {
								iconImage.setImageBitmap(bmp);
								// After a successful load the placeholder color is swapped for a
								// transparent one so it does not show around the icon.
								iconImage.setBackgroundColor(getResources().getColor(
										ResourceUtil.getResourceId(getContext(), "bralavo_videoad_component_transparent", "color")));
							}
						}
					} catch (Exception e) {
					}
				}

				// A failed icon load leaves the placeholder background in place.
				@Override
				public void onFailedLoad(final String reason, String url) {
				}
			};
			ImageLoader.getInstance(getContext()).load(this.ad.getIconUrl(), iconCallback);
		}
		titleText.setText(this.ad.getTitle());
		// The cast truncates the rating, so 4.7 shows as 4.
		ratingView.setRating((int) ad.getRating());
		descText.setText(this.ad.getBody());
		downloadButton.setText(ad.getCta());

		// The configured values are color resource ids and are applied only when positive. A value
		// of 0 keeps the default look set in initView.
		if (videoConfig != null && videoConfig.getButtonBgColor() > 0) {
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setColor(getContext().getResources().getColor(videoConfig.getButtonBgColor()));
			gradientDrawable.setCornerRadius(ResourceUtil.dip2px(getContext(), 20.0F));
			downloadButton.setBackgroundDrawable(gradientDrawable);
		}
		if (videoConfig != null && videoConfig.getButtonTextColor() > 0) {
			downloadButton.setTextColor(getContext().getResources().getColor(videoConfig.getButtonTextColor()));
		}

		if (closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.debug(TAG, "click close view !");
					closeADView();
				}
			});
		}

		/**
		 * 点击按钮
		 */
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickADView();
			}
		});
		// The whole view becomes clickable only when the cached setting for this unit is nonzero.
		// Otherwise only the download button triggers a click.
		if (AdCacheManager.getInstance(getContext()).get(unitId, 94).getViewClickable() != 0) {
			/**
			 * 让整个条目可点击
			 */
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickADView();
				}
			});
		}
		Logger.debug(TAG, "show video view success!!");
		return true;
	}

	/**
	 * Disables the button and shows the loading animation until endClickButton reverses both. Both
	 * work is posted, so they run in call order on the UI thread.
	 */
	public void startClickButton() {
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadButton.setClickable(false);
					loadingView.startAnimation();
					loadingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Re-enables the button and hides and stops the loading view that startClickButton set up.
	 */
	public void endClickButton() {
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadButton.setClickable(true);
					loadingView.clearAnimation();
					loadingView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The listener is checked again when the posted runnable runs, so a listener cleared in
	 * between is not called.
	 */
	public void closeADView() {
		Logger.debug(TAG, "closeADView ...");
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.closeADView();
					}
				}
			});
		}
	}

	/**
	 * 点击
	 */
	public void clickADView() {
		// Forwards clicks from the button or the whole view to the listener's onAdClicked on the
		// main thread, checking the listener again at run time.
		Logger.debug(TAG, "clickADView ...");
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onAdClicked();
					}
				}
			});
		}
	}

}
