/*
 * Uses one SplashAdLoader twice: each pass loads, waits 1.5 s, fetches and prints the first ad's
 * title and whether ads remain. Only onAdfilled and onLoadError print, so the other callbacks are
 * silent.
 */
package com.dratalin.example;

import android.app.Activity;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.splash.impl.SplashAdLoader;

import java.util.List;

/** The example's Splash part: load a splash ad, fetch it and show its title, twice (the second load pages on). */
class SplashSteps {
    static void run(Activity game) {
        SplashAdLoader splash = new SplashAdLoader(game, UnityGameExample.prop("example.splashUnit", "splash-unit"));
        splash.setAdListener(new AdListener() {
            @Override public void onAdfilled() { System.out.println("splash: onAdfilled"); }
            @Override public void onLoadError(AdError error) { System.out.println("splash: onLoadError " + error.getMessage()); }
            @Override public void onAdLoaded(List<Ad> ads) { }
            @Override public void onAdClicked(Ad ad) { }
            @Override public void onAdClickStart(Ad ad) { }
            @Override public void onAdClickEnd(Ad ad) { }
        });
        for (int i = 1; i <= 2; i++) {
            splash.loadAds();
            UnityGameExample.idle(1500);
            // A null result prints as "no ad"; otherwise the title of the first ad is shown.
            List<Ad> ads = splash.fetchAds();
            System.out.println("splash load " + i + ": " + (ads == null ? "no ad" : "shows \"" + ads.get(0).getTitle() + "\"")
                    + ", hasAds after fetch: " + splash.hasAds());
        }
    }
}
