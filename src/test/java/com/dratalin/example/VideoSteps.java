/*
 * Loads a rewarded video through MPRewardVoide, polls until it is ready, shows it and builds the
 * screen activity from the intent that the game recorded. It then advances the main looper's clock
 * until the end card's banner is shown and presses close. A missing started intent ends the step
 * early.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.dratalin.androidunitybridgelibrary.MPRewardVoide;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The example's Video part: load a rewarded video, check it is ready, show it (full screen or in a
 * dialog, from example.videoMode), play it to the end and press the end card's close.
 */
class VideoSteps {
    static void run(Activity game) {
        // The host tells the media player stand-in how long the video is: 5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Read as the third constructor argument; the default 1 is the value the tests pair with
        // the full-screen screen.
        int fullScreen = Integer.parseInt(UnityGameExample.prop("example.videoMode", "1"));
        MPRewardVoide video = new MPRewardVoide(UnityGameExample.prop("example.videoUnit", "video-unit"), 1, fullScreen, 0);
        UnityGameExample.idle(100);
        System.out.println("video ready before load: " + video.isReady());
        video.loadRewardView();
        // Polls at most 50 times for 200 ms each, about 10 s of real time, and stops as soon as
        // the video is ready.
        for (int i = 0; i < 50 && !video.isReady(); i++) {
            UnityGameExample.idle(200);
        }
        System.out.println("video ready after load: " + video.isReady());
        video.showRewardView("reward-1", "player-1");
        UnityGameExample.idle(100);

        // Android would launch the screen that the SDK started.
        Intent started = shadowOf(game).getNextStartedActivity();
        if (started == null) {
            System.out.println("no video screen was started");
            return;
        }
        System.out.println("video screen started: " + started.getComponent().getShortClassName());
        // A class name ending in "DialogActivity" picks the dialog screen; anything else picks
        // full screen.
        Class<? extends Activity> screen = started.getComponent().getClassName().endsWith("DialogActivity")
                ? com.bralavo.video.ui.VideoADDialogActivity.class : com.bralavo.video.ui.VideoADActivity.class;
        Activity ad = Robolectric.buildActivity(screen, started).setup().get();
        UnityGameExample.idle(100);

        // Playback follows the main looper's clock; progress ticks come each real second. The clock
        // runs fast to 84 %, waits there for a tick (which brings the reward), then runs to the end.
        long begin = SystemClock.uptimeMillis();
        int banner = ad.getResources().getIdentifier("bralavo_video_app_banner", "id", ad.getPackageName());
        // At most 200 passes of 100 ms, which is 20 s of video clock, stopping once the banner
        // exists and is shown.
        for (int i = 0; i < 200 && (ad.findViewById(banner) == null || !ad.findViewById(banner).isShown()); i++) {
            // Each pass moves the clock by exactly 100 ms, so the difference equals 4200 on the
            // 43rd pass. The 2.5 s of real time is spent there once, at 84 % of 5000 ms.
            if (SystemClock.uptimeMillis() - begin == 4200) {
                UnityGameExample.idle(2500);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("end card shown: " + (ad.findViewById(banner) != null && ad.findViewById(banner).isShown()));
        View close = ad.findViewById(ad.getResources().getIdentifier("bralavo_video_icon_close", "id", ad.getPackageName()));
        close.performClick();
        // Gives the close time to finish the activity before isFinishing is printed.
        UnityGameExample.idle(300);
        System.out.println("video screen finishing: " + ad.isFinishing());
    }
}
