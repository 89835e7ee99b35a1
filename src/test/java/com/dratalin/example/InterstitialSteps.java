/*
 * Shows an InterstitialPopup for the configured unit over the game's activity and waits 1.5 s. It
 * then prints the title and call to action found by resource name, taps the call to action and
 * presses the close icon. The listener only prints callbacks. The last line shows whether the
 * popup still shows after its delayed close.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bralavo.ad.interstitial.api.InterstitialAdListener;
import com.bralavo.ad.interstitial.controller.InterstitialPopup;
import com.bralavo.core.util.ResourceUtil;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The example's Interstitial part: show an interstitial over the game's activity, tap it, close it. */
class InterstitialSteps {
    static void run(Activity game) {
        InterstitialPopup popup = new InterstitialPopup(game, UnityGameExample.prop("example.interstitialUnit", "interstitial-unit"),
                null, 2, null, new InterstitialAdListener() {
            public void onAdLoaded() { System.out.println("interstitial onAdLoaded"); }
            public void onLoadError(int code) { System.out.println("interstitial onLoadError " + code); }
            public void onAdShowed() { System.out.println("interstitial onAdShowed"); }
            public void onAdClicked() { System.out.println("interstitial onAdClicked"); }
            public void onAdClose() { System.out.println("interstitial onAdClose"); }
        });
        popup.show();
        UnityGameExample.idle(1500);
        // Both ids must exist in the popup's layout; a missing one gives null and the print below
        // throws.
        TextView title = popup.getContentView().findViewById(ResourceUtil.getResId(game, "bralavo_app_name", "id"));
        TextView cta = popup.getContentView().findViewById(ResourceUtil.getResId(game, "bralavo_download", "id"));
        System.out.println("interstitial shows title \"" + title.getText() + "\", call to action \"" + cta.getText() + "\"");
        cta.performClick();
        // Next intent recorded by the application after the tap, or null when none was started.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("interstitial tap opened: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
        popup.getContentView().findViewById(ResourceUtil.getResId(game, "bralavo_icon_close", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the popup closes 100 ms later
        System.out.println("interstitial showing after close: " + popup.isShowing());
    }
}
