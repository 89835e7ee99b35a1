/*
 * Loads native ads for the configured unit through BralaVoNaitve and registers a region under the
 * key "0". It taps the view added last to the content frame, then unregisters the same key. The
 * child count taken before registering is the baseline, so the last line prints 0 when
 * unregistering removed everything it added.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dratalin.androidunitybridgelibrary.BralaVoNaitve;

import org.robolectric.RuntimeEnvironment;

/** The example's Native part: load native ads, register the first one Unity drew, tap it, unregister. */
class NativeSteps {
    static void run(Activity game) {
        BralaVoNaitve nativeAd = new BralaVoNaitve(UnityGameExample.prop("example.nativeUnit", "native-unit"), 2);
        nativeAd.loadAd();
        UnityGameExample.idle(1500);

        ViewGroup content = game.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The same "0" key is passed to unRegisterView below.
        nativeAd.registerView(40, 300, 600, 400, "0");
        UnityGameExample.idle(200);
        // The player taps the drawn ad: the tap lands on the overlay registered last.
        System.out.println("tap on the native ad: " + content.getChildAt(content.getChildCount() - 1).performClick());
        UnityGameExample.idle(200);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));

        nativeAd.unRegisterView("0");
        UnityGameExample.idle(200);
        System.out.println("overlays left after unRegisterView: " + (content.getChildCount() - before));
    }
}
