/*
 * Shows an interstitial ad in a PopupWindow over an activity, in one of three layouts chosen by
 * displayType: 1 full screen, 2 centered dialog, any other value a bottom half screen. The
 * constructor inflates and styles the views. show() opens the window in a loading state, dims the
 * activity and notifies the AdLoader. AdLoadListener then calls bindAdData() and wires an
 * AdPresenter. The activity is held only weakly and is checked at each entry point. Closing goes
 * through dismiss(), which restores alpha at once and closes the window through DismissTask 100 ms
 * later.
 */
package com.bralavo.ad.interstitial.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavo.privacy.AdConstants;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.ad.common.base.AdLoader;
import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.video.ui.view.AppRatingView;
import com.bralavo.video.ui.view.LoadingView;
import com.bralavo.video.ui.view.RecycleImageView;
import com.bralavo.ad.interstitial.api.InterstitialAd;
import com.bralavo.ad.interstitial.api.InterstitialAdListener;
import com.bralavo.ad.interstitial.api.InterstitialConfig;
import com.bralavo.api.Ad;
import com.bralavo.api.AdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class InterstitialPopup extends PopupWindow {

    /**
     * The log tag is InterstitialAd's simple name, so popup logs appear under that class.
     */
    static final String TAG = InterstitialAd.class.getSimpleName();

    /**
     * Set true only at the end of a successful show() and cleared by DismissTask; AdLoadListener
     * ignores load results while it is false.
     */
    boolean isShowing;

    /**
     * 1 selects full screen, 2 the dialog, and any other value the bottom half-screen layout, both
     * in initViews and in show().
     */
    int displayType;
    /**
     * Replaced by the first ad of each load result before bindAdData reads its URLs and text.
     */
    Ad ad;
    InterstitialAdListener listener;
    /**
     * Held weakly, so an open popup does not keep a destroyed activity alive; each use checks for
     * null first.
     */
    WeakReference<Activity> activityRef;
    String placementId;
    /**
     * Created on the first successful load by AdLoadListener, and released on the back key, on
     * dismiss or after a failed show.
     */
    AdPresenter adPresenter;
    View contentView;
    private RecycleImageView closeButton;
    RecycleImageView iconImage;
    RecycleImageView bannerImage;
    TextView titleText;
    TextView bodyText;
    Button ctaButton;
    AppRatingView ratingView;
    LoadingView loadingView;
    InterstitialConfig config;
    private AdLoader adLoader;
    /**
     * Shared by the AdLoader and the AdPresenter, so load results and click events both arrive at
     * AdLoadListener.
     */
    AdListener adListener = new AdLoadListener(this);

    public InterstitialPopup(Activity activity, String placementId, Ad ad, int displayType, InterstitialConfig config, InterstitialAdListener listener) {
        activityRef = new WeakReference<>(activity);
        this.displayType = displayType;
        this.ad = ad;
        this.displayType = displayType;
        this.listener = listener;
        this.placementId = placementId;
        // Always true here, since the field has no initializer, so each popup gets its own loader
        // with the same category later passed to AdPresenter.
        if (adLoader == null) {
            adLoader = new AdLoader(activity, this.placementId);
            adLoader.setCategory(279);
            adLoader.setAdListener(adListener);
        }
        this.config = config;
        isShowing = false;
        // initViews reads activityRef, displayType and config, so it must run after they are
        // assigned.
        initViews();
    }

    /**
     * Forwards the type to the loader created in the constructor.
     */
    public final void setType(int type) {
        adLoader.setType(type);
    }

    /**
     * If the activity is gone or finishing, or any step throws, the remaining views stay null, and
     * a later show() fails inside its try and reports error 4.
     */
    private void initViews() {
        try {
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                Activity activity = activityRef.get();

                // init view
                String layoutName = "bralavo_interstitial_halfscreen";
                if (displayType == 1) {
                    layoutName = "bralavo_interstitial_fullscreen";
                } else if (displayType == 2) {
                    layoutName = "bralavo_interstitial_dialog";
                }

                // Inflated with a null parent, so no parent supplies layout params for the root.
                contentView = LayoutInflater.from(activity).inflate(ResourceUtil.getResourceId(activity, layoutName, "layout"), null);
                setContentView(contentView);
                // A fully transparent background, so only the inflated layout's own drawing is
                // visible.
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                closeButton = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_icon_close", "id"));
                bannerImage = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_app_banner", "id"));
                iconImage = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_app_icon", "id"));
                titleText = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_app_name", "id"));
                ratingView = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_app_rating", "id"));
                bodyText = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_app_desc", "id"));
                ctaButton = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_download", "id"));
                ratingView.setStarNum(5, 12);

                loadingView = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_loading_view", "id"));


                //Full Screen type, Landscape case
                if (displayType == 1) {
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int width = DeviceUtil.getScreenWidth(activity);
                        // Landscape full screen sizes the banner at screen width times 450/640; a
                        // 1920 px width gives 1920 * 450 / 640 = 1350 px.
                        int bannerWidth = width * 450 / 640;
                        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
                        if (bannerParams != null) {
                            bannerParams.width = bannerWidth;
                            bannerImage.setLayoutParams(bannerParams);
                        }
                    }
                }
                // Without a config, only the default rounded button background is applied.
                if (config != null) {

                    // Any failure while styling is printed and skipped, so the popup still shows
                    // with whatever styling was applied before it.
                    try {
                        //set background color
                        if (displayType == 1) {
                            // Full screen colors the whole content view, while other types color
                            // the inner bralavo_content_view.
                            if (config.getMainBackgroundRes() != 0)
                                contentView.setBackgroundResource(config.getMainBackgroundRes());
                        } else {
                            if (config.getMainBackgroundRes() != 0) {
                                View innerContentView = contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_content_view", "id"));
                                innerContentView.setBackgroundResource(config.getMainBackgroundRes());
                            }
                        }

                        //set banner color
                        if (config.getMainBackgroundRes() != 0) {
                            // The banner reuses the main background resource; a zero value leaves
                            // the banner as laid out.
                            bannerImage.setBackgroundResource(config.getMainBackgroundRes());
                        }

                        //app name
                        if (config.getAppNameColor() != 0) {
                            // Config colors are resource IDs resolved through the activity's
                            // resources; 0 keeps the layout's color.
                            titleText.setTextColor(activity.getResources().getColor(config.getAppNameColor()));
                        }

                        //app desc
                        if (config.getAppDescColor() != 0) {
                            bodyText.setTextColor(activity.getResources().getColor(config.getAppDescColor()));
                        }

                        //button
                        if (config.getButtonBgColor() != 0) {
                            // Both branches build a button with a 20 dp corner radius. Only the
                            // fill differs: the config color or bralavo_banner_button_bg_color.
                            int radius = ResourceUtil.dpToPx(activity, 20.0F);
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setColor(activity.getResources().getColor(config.getButtonBgColor()));
                            gradientDrawable.setCornerRadius(radius);
                            ctaButton.setBackgroundDrawable(gradientDrawable);
                        } else {
                            int radius = ResourceUtil.dpToPx(activity, 20.0F);
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setColor(activity.getResources().getColor(ResourceUtil.getResourceId(activity, "bralavo_banner_button_bg_color", "color")));
                            gradientDrawable.setCornerRadius(radius);
                            ctaButton.setBackgroundDrawable(gradientDrawable);
                        }

                        if (config.getButtonTextColor() != 0) {
                            ctaButton.setTextColor(activity.getResources().getColor(config.getButtonTextColor()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    int radius = ResourceUtil.dpToPx(activity, 20.0F);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(activity.getResources().getColor(ResourceUtil.getResourceId(activity, "bralavo_banner_button_bg_color", "color")));
                    gradientDrawable.setCornerRadius(radius);
                    ctaButton.setBackgroundDrawable(gradientDrawable);
                }

                // keep the button above the navigation bar in full screen
                if (displayType == 1) {
                    // The navigation bar height is added to the existing margin; a 48 px margin
                    // and a 126 px bar give 174 px.
                    if (DeviceUtil.getNavigationBarHeight(activity) > 0) {
                        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) ctaButton.getLayoutParams();
                        buttonParams.bottomMargin += DeviceUtil.getNavigationBarHeight(activity);
                        ctaButton.setLayoutParams(buttonParams);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by AdLoadListener after a successful load. It swaps the loading spinner for the ad
     * views that show() hid, starts asynchronous banner and icon loads, fills the text fields and
     * reports onAdShowed.
     */
    void bindAdData() {
        if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) return;
        Activity activity = activityRef.get();
        Logger.info(TAG, "iniData");
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        ctaButton.setVisibility(View.VISIBLE);
        iconImage.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        ratingView.setVisibility(View.VISIBLE);

        if (config != null) {
            // The ad choice view is only ever made visible here, never hidden.
            if (config.getAdChoiceSwitch() == AdConstants.AD_CHOICE_ON) {
                contentView.findViewById(ResourceUtil.getResourceId(activity, "bralavo_ad_choice", "id")).setVisibility(View.VISIBLE);
            }
        }

        //load banner
        bannerImage.setTag(ad.getImageUrl());
        // Clearing the old image and setting the tag before loading lets the callback reject
        // results for an earlier URL.
        bannerImage.setImageDrawable(null);
        bannerImage.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getResourceId(activity, "bralavo_banner_icon_bg", "color")));
        ImageLoadCallback bannerCallback = new IconBannerCallback(this, activity);
        // Loading is asynchronous; IconBannerCallback applies the result later.
        ImageLoader.getInstance(activity).load(ad.getImageUrl(), bannerCallback);


        // load icon
        iconImage.setTag(ad.getIconUrl());
        iconImage.setImageDrawable(null);
        iconImage.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getResourceId(activity, "bralavo_banner_icon_bg", "color")));
        ImageLoadCallback iconCallback = new IconImageCallback(this, activity);
        ImageLoader.getInstance(activity).load(ad.getIconUrl(), iconCallback);

        titleText.setText(ad.getTitle());
        // The rating is truncated to an int, so 4.7 shows as 4 stars.
        ratingView.setRating((int) ad.getRating());
        bodyText.setText(ad.getBody());
        ctaButton.setText(ad.getCta());

        // onAdShowed fires once the text is set, before the images finish loading.
        if (listener != null) listener.onAdShowed();

        Logger.info(TAG, "show view success!!");

    }

    /**
     * Sets up focus, the key and click handlers and the window placement for displayType, the same
     * steps show() takes inline.
     */
    private void showPopup(Activity activity) {
        setFocusable(true);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);

        contentView.setOnKeyListener(new BackKeyListener(this));
        closeButton.setOnClickListener(new CloseClickListener(this));

        Logger.info(TAG, "showAd type:" + displayType);
        if (displayType == 2) {
            setWidth(activity.getWindow().getDecorView().getWidth());
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else if (displayType == 1) {
            setWidth(activity.getWindow().getDecorView().getWidth());
            setHeight(activity.getWindow().getDecorView().getHeight() - DeviceUtil.getStatusBarHeight(activityRef.get()));
            setClippingEnabled(false);
            showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, DeviceUtil.getStatusBarHeight(activityRef.get()));
        } else {
            setWidth(activity.getWindow().getDecorView().getWidth());
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Opens the popup in a loading state. The ad is bound later by AdLoadListener. If the activity
     * is gone or opening the window throws, the listener gets onLoadError(4) and nothing is shown.
     */
    public final void show() {
        try {


            // Error 4 is reported and nothing is shown if the activity cannot host a window.
            if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                if (listener != null) listener.onLoadError(4);
                return;
            }
            Activity activity = activityRef.get();
            loadingView.startAnimation();
            loadingView.setVisibility(View.VISIBLE);
            ctaButton.setVisibility(View.INVISIBLE);
            iconImage.setVisibility(View.INVISIBLE);
            bodyText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);
            ratingView.setVisibility(View.INVISIBLE);
            // Dims the host activity's window to 40% alpha. Dismiss, release, an ignored load
            // result and a failed show restore it to 1.
            setWindowAlpha(0.4f);


            // Focus lets the content view receive the back key through BackKeyListener.
            setFocusable(true);
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);

            contentView.setOnKeyListener(new BackKeyListener(this));
            closeButton.setOnClickListener(new CloseClickListener(this));

            Logger.info(TAG, "showAd type:" + displayType);
            // The dialog is centered, at decor width and content height.
            if (displayType == 2) {
                setWidth(activity.getWindow().getDecorView().getWidth());
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            } else if (displayType == 1) {
                // Full screen starts below the status bar and fills the rest of the decor height,
                // with clipping off. A 2340 px decor and an 80 px status bar give a 2260 px height
                // at y = 80.
                setWidth(activity.getWindow().getDecorView().getWidth());
                setHeight(activity.getWindow().getDecorView().getHeight() - DeviceUtil.getStatusBarHeight(activityRef.get()));
                setClippingEnabled(false);
                showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, DeviceUtil.getStatusBarHeight(activityRef.get()));
            } else {
                // The default layout sits at the bottom, full width, at its content height.
                setWidth(activity.getWindow().getDecorView().getWidth());
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
            // This must be true before loader results arrive, or AdLoadListener drops them. Any
            // exception before this point leaves it false and is reported below.
            isShowing = true;

            // Starts the load; its results arrive at AdLoadListener.
            adLoader.notifyShown();
        } catch (Exception e) {
            // A failed show closes any partly opened window and restores alpha before reporting
            // error 4.
            release();
            if (listener != null) listener.onLoadError(4);
        }
    }

    /**
     * Only the call-to-action button is registered with the presenter as clickable.
     */
    public final List<View> getClickableViews() {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(ctaButton);
        return clickableViews;
    }

    /**
     * Restores alpha right away, closes the window through DismissTask 100 ms later, and calls
     * onAdClose at once, before the window is gone. Each call posts its own task and sends its own
     * onAdClose.
     */
    @Override
    public final void dismiss() {
        setWindowAlpha(1f);
        // Needs the content view set by initViews; the task runs on that view's thread.
        getContentView().postDelayed(new DismissTask(this), 100);
        if (listener != null) listener.onAdClose();
    }

    /**
     * Closes at once, with no delay and no onAdClose, and swallows any exception.
     */
    public final void release() {
        try {
            if (adPresenter != null)
                adPresenter.release();
            super.dismiss();
            setWindowAlpha(1f);
        } catch (Exception e) {

        }
    }

    /**
     * Sets the host activity's window alpha: 0.4 dims it during show, and 1 restores it. Failures
     * are ignored.
     */
    public final void setWindowAlpha(float bgAlpha) {
        try {
            if (activityRef != null && activityRef.get() != null) {
                WindowManager.LayoutParams lp = activityRef.get().getWindow().getAttributes();
                lp.alpha = bgAlpha;
                activityRef.get().getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls PopupWindow.dismiss directly, bypassing this class's override, so no further task or
     * onAdClose is sent.
     */
    void dismissWindow() {
        super.dismiss();
    }
}
