package com.bralavo.ad.banner.api;

/**
 * Error codes passed to BannerAdListener.onLoadError.
 */
public class BannerAdView$ERROR {
    public static final int NETWORK_ERROR = 1;
    public static final int SERVER_ERROR = 2;
    public static final int INIT_ERROR = 3;
    public static final int UPLOAD_DATA_LEVEL_NONE = 5;
    final BannerAdView adView;

    public BannerAdView$ERROR(BannerAdView adView) {
        this.adView = adView;
    }
}
