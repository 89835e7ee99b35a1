package com.bralavo.ad.interstitial.api;

import com.bralavo.ad.banner.api.BannerConfig;

/**
 * Display options for the interstitial popup; the same fields as BannerConfig.
 */
public class InterstitialConfig extends BannerConfig {
}
