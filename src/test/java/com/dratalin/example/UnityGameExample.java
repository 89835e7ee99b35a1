/*
 * Plays every example step in one test against a single plain Activity set as
 * UnityPlayer.currentActivity. The steps run in a fixed order, with the SDK start and consent
 * first, and each step waits with idle. idle mixes real time with looper runs, so background
 * threads and main-thread posts both make progress.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays a Unity game's part under Robolectric against a running ad-server stand-in
 * (see README). What Unity receives is printed by the UnityPlayer stand-in. Not part of the
 * default test run: {@code mvn -q test -Dtest=UnityGameExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    static String prop(String name, String def) {
        // Returns the system property if set, otherwise the default.
        return System.getProperty(name, def);
    }

    /** Lets Android's main loop and the SDK's background work run for the given time. */
    static void idle(long millis) {
        // The limit is real time: idle() runs only tasks already due without moving the looper
        // clock, and the sleep gives background threads time to post. The final idle catches work
        // posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        // The server property is set before any SDK call, taken from the command line when given.
        System.setProperty("bralavo.server", prop("bralavo.server", "http://127.0.0.1:8080/"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        SdkSteps.run(game);
        MsgSteps.run(game);
        VideoSteps.run(game);
        NativeSteps.run(game);
        AppWallSteps.run(game);
        BannerSteps.run(game);
        InterstitialSteps.run(game);
        SplashSteps.run(game);
    }
}
