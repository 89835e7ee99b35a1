/*
 * Shows one native ad as a banner: load() asks an AdLoader for ads, internalListener keeps the
 * first one, and showAd() fills the child views that initViews() builds. Three flags tie these
 * paths together. loading blocks overlapping requests, viewsCreated says whether the children
 * exist, and attached gates any display, so an ad that arrives before attachment is only shown
 * from onAttachedToWindow(). Missing BannerConfig values are filled from packaged resources before
 * use. Detaching calls destroy(), which drops the children and the ad, so a reattached view stays
 * hidden until load() succeeds again.
 */
package com.bralavo.ad.banner.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavo.privacy.AdConstants;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.common.PrivacyManager;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.ad.common.base.AdLoader;
import com.bralavo.ad.common.base.AdPresenter;
import com.bralavo.ad.common.image.ImageLoader;
import com.bralavo.ad.common.image.ImageLoadCallback;
import com.bralavo.video.ui.view.AppRatingView;
import com.bralavo.video.ui.view.LoadingView;
import com.bralavo.video.ui.view.RecycleImageView;
import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;

import java.util.List;

public class BannerAdView extends RelativeLayout {

    /**
     * Set by initViews() and cleared by destroy(); showAd() returns early while false, and
     * onAttachedToWindow() and onAdLoaded() check it so the children are built once between
     * destroys.
     */
    boolean viewsCreated = false;
    /**
     * True between onAttachedToWindow() and onDetachedFromWindow(); showAd() only fills and shows
     * views while it is set, and the click callbacks only toggle the loading overlay while it is
     * set.
     */
    boolean attached = false;
    /**
     * Guards load() against a second request while one is in flight; both onLoadError() and
     * onAdLoaded() reset it.
     */
    boolean loading = false;

    RecycleImageView iconView;
    /**
     * First ad of the last successful load; destroy() sets it to null, which makes showAd() hide
     * the whole view.
     */
    Ad ad;
    private String placementId;
    /**
     * Only the constructors that take a placement id set this; the others leave it null, and
     * load() then reports INIT_ERROR.
     */
    Context context;
    /**********
     * views of banner
     **********/
    private RecycleImageView adChoiceIcon;
    private TextView titleView;
    private AppRatingView ratingView;
    private TextView descView;
    private TextView downloadButton;
    private RecycleImageView closeButton;
    /**
     * Spinner inside loadingLayout, which internalListener shows and hides around click handling.
     */
    LoadingView loadingView;
    RelativeLayout loadingLayout;
    /**
     * Caller-supplied styling; if it is null at display time, showAd() creates one with packaged
     * defaults and keeps it.
     */
    private BannerConfig config;
    BannerAdListener adListener;
    /**
     * Optional category that is forwarded to the loader only when greater than zero.
     */
    private int adCategory;
    /**
     * Created on the first full pass of showAd() and reused for later ads; it reports clicks back
     * to internalListener.
     */
    private AdPresenter adPresenter;

    public BannerAdView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public BannerAdView(Context context, AttributeSet attrs, int defStyle, String placementId) {
        super(context, attrs, defStyle);
        this.context = context;
        this.placementId = placementId;
    }

    @SuppressWarnings("unused")
    public BannerAdView(Context context, AttributeSet attrs, String placementId) {
        super(context, attrs);
        this.context = context;
        this.placementId = placementId;
    }

    @SuppressWarnings("unused")
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    public BannerAdView(Context context, String placementId) {
        super(context);
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    @SuppressWarnings("unused")
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @SuppressWarnings("unused")
    public void setAdCategory(int adCategory) {
        this.adCategory = adCategory;
    }

    /**
     * 获取设置信息
     *
     * @return 设置
     */
    public BannerConfig getConfig() {
        return config;
    }

    /**
     * 外部设置
     *
     * @param config setting
     */
    public void setConfig(BannerConfig config) {
        this.config = config;
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * 发起请求
     */
    public void load() {
        // Both an initialized SDK and a stored context are required; otherwise the listener gets
        // INIT_ERROR and nothing is requested.
        if (SdkContext.isInitialized() && null != context) {
            // The privacy check runs before the loading flag is touched, so a refused call leaves
            // loading false and a later call can try again.
            if (!PrivacyManager.getInstance(context).canUploadData()) {
                if (null != adListener) {
                    adListener.onLoadError(ERROR.UPLOAD_DATA_LEVEL_NONE);
                }
                return;
            }
            // A call made while a request is pending is ignored with no callback.
            if (!loading) {
                loading = true;
                AdLoader loader = new AdLoader(context, placementId);
                // Results come back through internalListener, which stores the ad and resets
                // loading.
                loader.setAdListener(this.internalListener);
                loader.setAdFormat(2);
                // Zero or a negative value leaves the loader's category untouched.
                if (adCategory > 0) {
                    loader.setCategory(adCategory);
                }
                loader.load();
            }
        } else {
            if (adListener != null) {
                adListener.onLoadError(ERROR.INIT_ERROR);
            }
        }
    }

    /**
     * 如果不需要广告时要调用此方法
     */
    public void destroy() {
        // Removes the children and clears viewsCreated, so the next attach or load rebuilds them
        // through initViews().
        removeAllViews();
        if (adPresenter != null) {
            adPresenter.release();
        }
        // With ad null, a later showAd() hides the view instead of showing the previous content.
        ad = null;
        viewsCreated = false;
    }

    private AdListener internalListener = new AdListener() {

        @Override
        public void onAdClickStart(Ad ad) {
            // Shows the blocking overlay while a click is handled; this is skipped before
            // initViews() has run or while detached.
            if (null != loadingView && attached) {
                loadingLayout.setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                loadingView.startAnimation();
            }
        }

        @Override
        public void onAdClickEnd(Ad ad) {
            // Hides the overlay and stops its animation once click handling ends, under the same
            // view and attachment checks.
            if (null != loadingView && attached) {
                loadingLayout.setVisibility(GONE);
                loadingView.clearAnimation();
                loadingView.setVisibility(GONE);
            }
        }

        @Override
        public void onAdfilled() {

        }

        @Override
        public void onLoadError(AdError error) {
            // Every loader error reaches the caller as NETWORK_ERROR; the AdError details are not
            // passed on.
            if (null != adListener) {
                adListener.onLoadError(ERROR.NETWORK_ERROR);
            }
            loading = false;
        }

        @Override
        public void onAdLoaded(List<Ad> ads) {
            try {
                // A null or empty list leaves the current ad and views unchanged and sends no
                // onAdLoaded callback.
                if (ads != null && ads.size() > 0) {
                    // Only the first ad is kept; any others in the list are dropped.
                    ad = ads.get(0);
                    if (null != adListener) {
                        // The caller hears onAdLoaded before the views are built or shown, so
                        // onAdShowed follows only if the view is attached.
                        adListener.onAdLoaded();
                    }
                    if (!viewsCreated) {
                        initViews();
                    }
                    // If the view is not attached yet, showAd() leaves the views unfilled and
                    // onAttachedToWindow() shows the ad later.
                    showAd();
                }
            } catch (Exception e) {
            }
            // Reset outside the try, so a failure while showing still lets load() run again.
            loading = false;
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (null != adListener) {
                adListener.onAdClicked();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before showAd() runs, so an ad that loaded while the view was detached is displayed
        // now.
        attached = true;
        if (!viewsCreated) {
            try {
                initViews();
            } catch (Exception e) {
            }
        }
        try {
            showAd();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // destroy() drops the ad, so a view that is removed and re-added runs initViews() again
        // and showAd() sees ad null and sets GONE.
        destroy();
        attached = false;
    }

    /**
     * Builds every child in code, sizing each from packaged dimen resources looked up by name
     * through ResourceUtil; showAd() relies on all of them existing once viewsCreated is true.
     */
    final void initViews() {
        viewsCreated = true;
        adChoiceIcon = new RecycleImageView(context);
        adChoiceIcon.setImageResource(ResourceUtil.getResId(context, "bralavo_ad_icon_ad", "drawable"));

        LayoutParams adChoiceParams = new LayoutParams(context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_adchoice_size", "dimen")), context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_adchoice_size", "dimen")));
        adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Pinned to the top-left corner, over the area where the icon sits.
        addView(adChoiceIcon, adChoiceParams);

        closeButton = new RecycleImageView(context);
        closeButton.setImageResource(ResourceUtil.getResId(context, "bralavo_banner_icon_close", "drawable"));
        LayoutParams closeParams = new LayoutParams(context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_close_size", "dimen")), context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_close_size", "dimen")));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(closeButton, closeParams);

        // A close tap only notifies the listener; the view stays in place, so the caller decides
        // whether to hide or destroy it.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != adListener) {
                    adListener.onAdClose();
                }
            }
        });

        iconView = new RecycleImageView(context);
        LayoutParams iconParams = new LayoutParams(context.getResources().getDimensionPixelSize(ResourceUtil.getResId(context,
                "bralavo_banner_icon_width_height", "dimen")), context.getResources().getDimensionPixelSize(ResourceUtil.getResId
                (context, "bralavo_banner_icon_width_height", "dimen")));
        iconParams.topMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_top_bottom", "dimen"));
        iconParams.bottomMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_top_bottom", "dimen"));
        iconParams.rightMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen"));
        iconParams.leftMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen"));
        // With no alignment rule, the icon sits at the top-left, offset by its margins.
        addView(iconView, iconParams);
        // Placeholder color that stays until a bitmap is shown.
        iconView.setBackgroundColor(context.getResources().getColor(ResourceUtil.getResId(context,
                "bralavo_banner_icon_bg", "color")));

        downloadButton = new TextView(context);
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_download_text_size", "dimen")));
        LayoutParams downloadParams = new LayoutParams(context.getResources().getDimensionPixelSize(ResourceUtil.getResId
                (context, "bralavo_banner_download_width", "dimen")), context.getResources().getDimensionPixelSize
                (ResourceUtil.getResId(context, "bralavo_banner_download_height", "dimen")));
        // Right edge and vertically centered, opposite the icon.
        downloadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        downloadParams.addRule(RelativeLayout.CENTER_VERTICAL);
        downloadParams.rightMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen"));
        downloadParams.leftMargin = context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen"));
        addView(downloadButton, downloadParams);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams textColumnParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        textColumnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Leaves room for the icon plus a margin on each side: with a 48 px icon and 8 px margins,
        // the column starts at 48 + 8 * 2 = 64 px.
        textColumnParams.leftMargin = context.getResources().getDimensionPixelSize(ResourceUtil.getResId(context,
                "bralavo_banner_icon_width_height", "dimen")) + context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen")) * 2;
        // Mirrors the left side for the download button: a 72 px button with 8 px margins gives 72
        // + 16 = 88 px.
        textColumnParams.rightMargin = context.getResources().getDimensionPixelSize(ResourceUtil.getResId(context,
                "bralavo_banner_download_width", "dimen")) + context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_margin_left_right", "dimen")) * 2;
        addView(linearLayout, textColumnParams);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_title_size", "dimen")));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = ResourceUtil.dip2px(context, 3.0F);
        linearLayout.addView(titleView, titleParams);

        ratingView = new AppRatingView(context);
        ratingView.setStarNum(5, 7);
        LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingParams.bottomMargin = ResourceUtil.dip2px(context, 3.0F);
        linearLayout.addView(ratingView, ratingParams);


        descView = new TextView(context);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_desc_size", "dimen")));
        descView.setSingleLine();
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(descView, descParams);


        // Added last, so it draws above every other child; its height is the icon size plus 10 dp,
        // centered vertically.
        loadingLayout = new RelativeLayout(context);
        LayoutParams loadingLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context
                .getResources().getDimensionPixelSize(ResourceUtil.getResId(context, "bralavo_banner_icon_width_height", "dimen"))
                + ResourceUtil.dip2px(context, 10.0F));
        loadingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(loadingLayout, loadingLayoutParams);

        loadingView = new LoadingView(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ResourceUtil.dip2px(context,
                30.0F), ResourceUtil.dip2px(context, 30.0F));
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(loadingView, loadingParams);
    }

    /**
     * Fills the views from ad and config and binds the presenter, but only when the views exist,
     * an ad is held and the view is attached; with no ad it hides the whole banner, and while
     * detached it changes nothing.
     */
    final void showAd() {
        if (!viewsCreated) {
            return;
        }
        if (null == ad) {
            this.setVisibility(GONE);
            return;
        } else {
            if (attached) {
                this.setVisibility(VISIBLE);
                // Without a caller config, every field gets a packaged default and the ad-choice
                // icon is switched off.
                if (config == null) {
                    config = new BannerConfig();
                    config.setAdChoiceSwitch(AdConstants.SWITCH_OFF);
                    config.setAppNameColor(ResourceUtil.getResId(context,
                            "bralavo_banner_title_color", "color"));
                    config.setAppDescColor(ResourceUtil.getResId(context,
                            "bralavo_banner_desc_color", "color"));
                    config.setButtonBgColor(ResourceUtil.getResId(context,
                            "bralavo_banner_button_bg_color", "color"));
                    config.setButtonTextColor(ResourceUtil.getResId(context,
                            "bralavo_banner_button_text_color", "color"));
                    config.setCloseButtonSwitch(1);
                    config.setMainBackgroundRes(ResourceUtil.getResId(context,
                            "bralavo_banner_main_bg_selector", "drawable"));
                } else {
                    // A zero field counts as unset and is replaced by the packaged resource; the
                    // two switch fields keep whatever the caller gave.
                    if (config.getAppNameColor() == 0) {
                        config.setAppNameColor(ResourceUtil.getResId(context,
                                "bralavo_banner_title_color", "color"));
                    }
                    if (config.getAppDescColor() == 0) {
                        config.setAppDescColor(ResourceUtil.getResId(context,
                                "bralavo_banner_desc_color", "color"));
                    }
                    if (config.getButtonBgColor() == 0) {
                        config.setButtonBgColor(ResourceUtil.getResId(context,
                                "bralavo_banner_button_bg_color", "color"));
                    }
                    if (config.getButtonTextColor() == 0) {
                        config.setButtonTextColor(ResourceUtil.getResId(context,
                                "bralavo_banner_button_text_color", "color"));
                    }
                    if (config.getMainBackgroundRes() == 0) {
                        config.setMainBackgroundRes(ResourceUtil.getResId(context,
                                "bralavo_banner_main_bg_selector", "drawable"));
                    }
                }
                //main bg
                this.setBackgroundResource(config.getMainBackgroundRes());
                // adchoice
                if (config.getAdChoiceSwitch() == AdConstants.SWITCH_OFF) {
                    Logger.d("banner", "choice switch off");
                    adChoiceIcon.setVisibility(GONE);
                }
                // close button
                if (config.getCloseButtonSwitch() == AdConstants.SWITCH_OFF) {
                    Logger.d("banner", "close switch off");
                    closeButton.setVisibility(GONE);
                }
                String iconUrl = ad.getIconUrl();
                // The URL is stored as the tag so the callback can tell whether its bitmap still
                // belongs to the ad being shown.
                iconView.setTag(iconUrl);
                // Clears the previous ad's icon so it does not show while the new one loads.
                iconView.setImageDrawable(null);
                ImageLoadCallback callback = new ImageLoadCallback() {
                    @Override
                    public void onSuccessLoad(Bitmap bitmap, String imgUrl) {
                        try {
                            // If showAd() ran again for another ad, the tag now holds a different
                            // URL and this older bitmap is ignored.
                            if (((String) iconView.getTag()).equals(imgUrl)) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    iconView.setImageBitmap(bitmap);
                                    // Only a shown bitmap clears the placeholder color.
                                    iconView.setBackgroundColor(context.getResources().getColor(ResourceUtil.getResId
                                            (context, "bralavo_component_transparent", "color")));
                                } else {
                                    // A null or recycled bitmap puts the placeholder color back.
                                    iconView.setBackgroundColor(context.getResources().getColor(ResourceUtil
                                            .getResId(context, "bralavo_banner_icon_bg", "color")));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailedLoad(String message, String icUrl) {
                    }
                };
                ImageLoader.getInstance(context).load(iconUrl, callback);

                int downloadButtonRadius = ResourceUtil.dip2px(context, 12.0F);
                GradientDrawable buttonBackground = new GradientDrawable();
                // The config holds color resource ids, which are resolved here through getColor
                // rather than used as raw color values.
                buttonBackground.setColor(this.context.getResources().getColor(config
                        .getButtonBgColor()));
                buttonBackground.setCornerRadius(downloadButtonRadius);
                downloadButton.setBackgroundDrawable(buttonBackground);
                downloadButton.setTextColor(context.getResources().getColor(config.getButtonTextColor()));
                downloadButton.setText(ad.getCta());
                downloadButton.setGravity(Gravity.CENTER);

                titleView.setTextColor(context.getResources().getColor(config.getAppNameColor()));
                titleView.setText(ad.getTitle());

                // The rating is truncated to an int before it is passed, so 4.9 becomes 4.
                ratingView.setRating((int)ad.getRating());

                descView.setTextColor(context.getResources().getColor(config.getAppDescColor()));
                descView.setText(ad.getBody());

                // Each display starts with the overlay hidden; internalListener shows it again
                // when a click starts.
                loadingLayout.setVisibility(GONE);
                // The empty handler consumes taps on the overlay so they do not reach the banner
                // beneath it while it is shown.
                loadingLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //just block the msg, do nothing
                    }
                });

                loadingView.clearAnimation();
                loadingView.setVisibility(GONE);

                // The presenter is created once and reports click start and end to
                // internalListener, which shows and hides the loading overlay.
                if (adPresenter == null) {
                    adPresenter = new AdPresenter(placementId, this.context, 2);
                    adPresenter.setAdListener(internalListener);
                }
                adPresenter.bindAd(ad, this, null);
                if (null != adListener) {
                    // Sent each time showAd() completes a display, including once for every newly
                    // loaded ad.
                    adListener.onAdShowed();
                }
            }
        }
    }

    /**
     * Error codes that load() and internalListener pass to BannerAdListener.onLoadError.
     */
    public static class ERROR {
        public static final int NETWORK_ERROR = 1;
        public static final int SERVER_ERROR = 2;
        public static final int INIT_ERROR = 3;
        public static final int UPLOAD_DATA_LEVEL_NONE = 5;
        final BannerAdView adView;

        public ERROR(BannerAdView adView) {
            this.adView = adView;
        }
    }
}
