/*
 * Adds a BannerAdView for the configured unit to the game's content and loads it. After 1.5 s it
 * prints the title and call to action, taps the banner, presses its close child, destroys it and
 * removes it. The listener only prints, so the output shows which callbacks the banner made.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavo.ad.banner.api.BannerAdListener;
import com.bralavo.ad.banner.api.BannerAdView;

import org.robolectric.RuntimeEnvironment;

/** The example's Banner part: add a banner to the game's activity, load it, tap it, close it. */
class BannerSteps {
    static void run(Activity game) {
        final BannerAdView banner = new BannerAdView(game, UnityGameExample.prop("example.bannerUnit", "banner-unit"));
        banner.setAdListener(new BannerAdListener() {
            public void onAdLoaded() { System.out.println("banner onAdLoaded"); }
            public void onLoadError(int code) { System.out.println("banner onLoadError " + code); }
            public void onAdShowed() { System.out.println("banner onAdShowed"); }
            public void onAdClicked() { System.out.println("banner onAdClicked"); }
            public void onAdClose() { System.out.println("banner onAdClose"); }
        });
        game.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.load();
        UnityGameExample.idle(1500);
        // The child count guards indexes 3 and 4 below, so a banner that did not fill skips the
        // print instead of throwing.
        if (banner.getChildCount() > 4) {
            // The banner's own children: the call to action at 3, the title first in the text column at 4.
            TextView title = (TextView) ((ViewGroup) banner.getChildAt(4)).getChildAt(0);
            TextView cta = (TextView) banner.getChildAt(3);
            System.out.println("banner shows title \"" + title.getText() + "\", call to action \"" + cta.getText() + "\"");
        }
        banner.performClick();
        // The application's queue holds any intent the tap started; null prints as "nothing".
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("banner tap opened: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
        if (banner.getChildCount() > 1) {
            banner.getChildAt(1).performClick(); // the close button
        }
        banner.destroy();
        ((ViewGroup) banner.getParent()).removeView(banner);
    }
}
