/*
 * Lays out a video ad card and binds it to one ad. initView looks up the child views by resource
 * name inside an inflated layout and sets their default style. initData then fills them from
 * AdData and VideoConfig, loads the banner and icon images in the background, and wires every
 * clickable part to clickADView. Close and click events reach the PlayerListener through a
 * main-looper Handler. initView must run before initData, because initData uses titleView,
 * ratingView, descView and downloadButton without null checks.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavo.core.model.AdData;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.video.api.VideoConfig;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.video.player.PlayerListener;

/**
 * video dialog ad view.
 */
public class VideoAdDialogView extends RelativeLayout {

	static final String TAG = VideoAdDialogView.class.getSimpleName();
	boolean blurBackground;

	RelativeLayout rootLayout;

	RelativeLayout backgroundLayout,contentView;

	RecycleImageView bannerImage;

	RecycleImageView iconImage;

	TextView titleView;

	TextView descView;

	AppRatingView ratingView;

	RecycleImageView closeIcon;

	Button downloadButton;
	
	LinearLayout bottomLayout;
	
	LoadingView loadingView;

	AdData adData;

	PlayerListener adListener;

	/**
	 * Bound to the main looper, so every runnable posted here runs on the UI thread whatever
	 * thread calls the public methods; handleMessage adds nothing to the default behaviour.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public VideoAdDialogView(Context context) {
		super(context);

	}

	public VideoAdDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***
	 * show big background image.
	 */
	public void showBigPic() {
		if (bannerImage != null) {
			bannerImage.setVisibility(View.VISIBLE);
		}
		if (closeIcon != null) {
			closeIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * hide the close button.
	 */
	public void setGoneClose() {
		if (closeIcon != null) {
			closeIcon.setVisibility(View.GONE);
		}
	}

	/***
	 * init view by the xml view
	 */
	public void initView(View view) {
		// init Ad layout
		rootLayout = view.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_layout",
				"id"));

		// init close icon view
		closeIcon = view.findViewById(ResourceUtil
				.getResourceId(getContext(), "bralavo_video_icon_close", "id"));

		// init banner image view
		bannerImage = view.findViewById(ResourceUtil
				.getResourceId(getContext(), "bralavo_video_app_banner", "id"));

		// init icon image view
		iconImage = view.findViewById(ResourceUtil.getResourceId(getContext(),
				"bralavo_video_app_icon", "id"));

		// init title text view
		titleView = view.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_name",
				"id"));

		// init star rating view
		ratingView = view.findViewById(ResourceUtil.getResourceId(getContext(),
				"bralavo_video_app_rating", "id"));

		// init app description view
		descView = view.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_app_desc",
				"id"));

		// init download button
		downloadButton = view.findViewById(ResourceUtil.getResourceId(getContext(), "bralavo_video_download",
				"id"));

		bottomLayout = view.findViewById(ResourceUtil.getResourceId(getContext(),
				"bralavo_video_icon_Bottom", "id"));
		
		contentView = view.findViewById(ResourceUtil.getResourceId(getContext(),
				"bralavo_video_content_view", "id"));
		
		loadingView = view.findViewById(ResourceUtil.getResourceId(getContext(),
				"bralavo_video_loading_view", "id"));
		
		ratingView.setStarNum(5, 12);

		// The corner radius is given in dp and converted to pixels, so the rounded button keeps
		// the same physical size on every screen density.
		int radius = ResourceUtil.dip2px(getContext(), 20.0F);

		GradientDrawable drawable = new GradientDrawable();

		drawable.setColor(getContext().getResources().getColor(
				ResourceUtil.getResourceId(getContext(), "bralavo_videoad_button_bg_color", "color")));
		drawable.setCornerRadius(radius);

		downloadButton.setBackgroundDrawable(drawable);

		// Multiplying before dividing keeps integer precision: a 1080 px wide screen gives
		// 1080*450 = 486000, then /640 = 759 after truncation.
		int width = DeviceUtil.getScreenWidth(getContext()) * 450 / 640;

		// The cast assumes the banner sits in a RelativeLayout; any other parent's LayoutParams
		// would throw ClassCastException here.
		LayoutParams params = bannerImage != null ? (LayoutParams) bannerImage.getLayoutParams() : null;
		if (params != null) {
			if (bannerImage != null) {
				params.width = width;
				bannerImage.setLayoutParams(params);
			}

		}
	}

	/***
	 * init the view with the AdData.
	 */
	public boolean initData(AdData adData, final String unitId,VideoConfig videoConfig,final int targetWidth, final int targetHeight, PlayerListener listener) {
		Logger.d(TAG, "initData........");
		// A null ad returns false before any view or listener is touched.
		if (adData == null) {
			return false;
		}

		// A null listener keeps whichever listener an earlier call stored.
		if (listener != null) {
			this.adListener = listener;
		}

		this.adData = adData;
		// Only one container is resized: bottomLayout when the layout has it, otherwise
		// contentView.
		if (bottomLayout != null) {
			ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
			params.width = targetWidth;
			
			bottomLayout.setLayoutParams(params);
		}else if(contentView!= null){
			ViewGroup.LayoutParams params = contentView.getLayoutParams();
			params.width = targetWidth;
			contentView.setLayoutParams(params);
		}
		

		// if the blur background is true, the image will set to backgroundLayout
		if (bannerImage != null) {

			// The tag records the URL requested now, so the async callback can drop a bitmap for
			// an older URL if initData runs again before a load finishes.
			bannerImage.setTag(this.adData.getImageUrl());
			bannerImage.setImageDrawable(null);
			bannerImage.setBackgroundColor(getResources().getColor(
					ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
			// The banner stays hidden after loading until showBigPic makes it visible.
			bannerImage.setVisibility(View.GONE);
			ImageLoader.getInstance(getContext()).load(this.adData.getImageUrl(), new ImageLoadCallback() {

				public void onSuccessLoad(Bitmap bitmap, String imageUrl) {

					try {
						// A null tag or any other exception in this block is swallowed, leaving
						// the placeholder colour; a failed load also leaves the placeholder.
						if (((String) bannerImage.getTag()).equals(imageUrl)) {
							// When blurBackground is set, the bitmap becomes the backgroundLayout
							// background instead of the banner content.
							if (!blurBackground) {
								if (bitmap != null && !bitmap.isRecycled()) {
									bannerImage.setImageBitmap(bitmap);
								} else {
									bannerImage.setBackgroundColor(getResources().getColor(
											ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
								}
							} else {
								bannerImage.setVisibility(View.GONE);
								if (backgroundLayout != null) {
									if (bitmap != null && !bitmap.isRecycled()) {
										backgroundLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
									} else {
										backgroundLayout.setBackgroundColor(getResources().getColor(
												ResourceUtil.getResourceId(getContext(),
														"bralavo_videoad_button_bg_color_def", "color")));
									}
								}

							}
							// On every matching callback the banner is resized to targetWidth by
							// targetHeight, replacing the 450/640 screen width set in initView.
							LayoutParams params = (LayoutParams) bannerImage.getLayoutParams();
							if (params != null) {
								params.width = targetWidth;
								params.height = targetHeight;
								bannerImage.setLayoutParams(params);
							}
						}
					} catch (Exception ex) {
					}

				}

				public void onFailedLoad(String message, String imageUrl) {
				}
			});

			bannerImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clickADView();
				}
			});

		} else {
			// Without a banner view, the root layout takes the ad click, so rootLayout must exist
			// in that case.
			rootLayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					clickADView();
				}
			});
		}

		if (iconImage != null) {
			iconImage.setTag(this.adData.getIconUrl());
			iconImage.setImageDrawable(null);
			iconImage.setBackgroundColor(getResources().getColor(
					ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));

			ImageLoader.getInstance(getContext()).load(this.adData.getIconUrl(), new ImageLoadCallback() {

				public void onSuccessLoad(Bitmap bitmap, String imageUrl) {

					try {
						// The same tag check as the banner protects the icon from a late load for
						// a previous ad.
						if (((String) iconImage.getTag()).equals(imageUrl)) {
							if (bitmap != null && !bitmap.isRecycled()) {
								iconImage.setImageBitmap(bitmap);
								// After a good bitmap arrives, the placeholder background is
								// switched to the transparent colour so it does not show around
								// the icon.
								iconImage.setBackgroundColor(getResources().getColor(
										ResourceUtil.getResourceId(getContext(), "bralavo_videoad_component_transparent",
												"color")));
							} else {
								iconImage.setBackgroundColor(getResources().getColor(
										ResourceUtil.getResourceId(getContext(), "bralavo_videoad_icon_bg", "color")));
							}
						}
					} catch (Exception ex) {
					}

				}

				public void onFailedLoad(String message, String imageUrl) {
				}
			});

			iconImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clickADView();
				}
			});

		}

		titleView.setText(this.adData.getTitle());

		// The int cast drops any fraction; a rating of 4.7 would show as 4.
		ratingView.setRating((int) this.adData.getRating());

		descView.setText(this.adData.getBody());

		downloadButton.setText(this.adData.getCta());

		
		if (videoConfig != null) {

			// A value of zero or below means no override. The value is passed to getColor, so it
			// must be a colour resource id, not a packed colour.
			if (videoConfig.getButtonBgColor()  > 0) {
				// Replaces the default drawable built in initView, keeping the same 20 dp radius.
				GradientDrawable drawable = new GradientDrawable();

				drawable.setColor(getContext().getResources().getColor(videoConfig.getButtonBgColor()));

				drawable.setCornerRadius(ResourceUtil.dip2px(getContext(), 20.0F));

				downloadButton.setBackgroundDrawable(drawable);
			}

			if (videoConfig.getButtonTextColor() > 0) {
				downloadButton.setTextColor(getContext().getResources().getColor(videoConfig.getButtonTextColor()));
			}

		}

		if (closeIcon != null) {
			closeIcon.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Logger.i(TAG, "click close view !");
					closeADView();
				}
			});
		}

		downloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickADView();
			}
		});

		// when enabled for this unit, the whole view is clickable
		if (AdCacheManager.getInstance(getContext()).get(unitId, 94).getViewClickable() != 0) {
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clickADView();
				}
			});

		}

		Logger.i(TAG, "show video view success!!");
		return true;
	}

	/**
	 * Posting to the main handler lets a background thread start the loading state safely. Turning
	 * off clicks on the button blocks repeat taps while the spinner shows; endClickButton undoes
	 * both.
	 */
	public void startClickButton(){
		if(handler != null){
			handler.post(new Runnable() {
				public void run() {
					downloadButton.setClickable(false);
					loadingView.startAnimation();
					loadingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	
	public void endClickButton(){
		if(handler != null){
			handler.post(new Runnable() {
				public void run() {
					downloadButton.setClickable(true);
					loadingView.clearAnimation();
					loadingView.setVisibility(View.GONE);
				}
			});
		}
	}
	
	
	/**
	 * The listener is not called at once but later on the UI thread, so this method returns before
	 * closeADView reaches the listener.
	 */
	public void closeADView() {
		Logger.i(TAG, "closeADView ...");
		if (adListener != null) {
			handler.post(new Runnable() {
				public void run() {
					if (adListener != null) {
						adListener.closeADView();
					}
				}
			});

		}

	}

	/**
	 * Banner, icon, download button, root layout and, when enabled, the whole view all end here;
	 * each click posts one onAdClicked call to the UI thread.
	 */
	public void clickADView() {
		Logger.i(TAG, "clickADView ...");
		if (adListener != null) {
			handler.post(new Runnable() {

				public void run() {
					if (adListener != null) {
						adListener.onAdClicked();
					}
				}
			});

		}
	}

}
