package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.bralavo.testing.TestHost;
import com.bralavo.video.ui.VideoADActivity;
import com.bralavo.video.ui.VideoADDialogActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void fullScreenVideoRewardsAndCloses() throws Exception {
        playToTheEndAndClose(1, VideoADActivity.class);
        String server = host.output();
        assertTrue(server, server.contains("GET /report?event=1004706&type=1"));
        assertTrue(server, server.contains("GET /report?event=1004707&type=1&msg1=userId%3Duser-1"));
    }

    @Test
    public void dialogVideoRewardsAndCloses() throws Exception {
        playToTheEndAndClose(0, VideoADDialogActivity.class);
    }

    @Test
    public void isReadyWithoutAnActivityIsFalse() {
        UnityPlayer.currentActivity = null;
        assertFalse(new MPRewardVoide("video-unit", 1, 1, 0).isReady());
    }

    @Test
    public void isSilentStartsTheVideoMuted() throws Exception {
        assertEquals("bralavo_video_soundclose_close", soundIcon(show(new MPRewardVoide("video-unit", 1, 1, 1), true)));
        assertEquals("bralavo_video_soundclose_open", soundIcon(show(new MPRewardVoide("video-unit", 1, 1, 0), false)));
    }

    private void playToTheEndAndClose(int fullScreen, Class<? extends Activity> screen) throws Exception {
        Activity ad = show(new MPRewardVoide("video-unit", 1, fullScreen, 0), true);
        assertEquals(screen, ad.getClass());
        playToTheEnd();
        assertTrue(ad.findViewById(id(ad, "bralavo_video_app_banner")).isShown());
        ad.findViewById(id(ad, "bralavo_video_icon_close")).performClick();
        TestHost.idleUntil(ad::isFinishing);
        assertEquals(Arrays.asList("BralaVoManager.onSDKInitSuccessed(_appid)",
                "BralaVoManager.onRewardedVideoLoaded(video-unit)",
                "BralaVoManager.onRewardedVideoStart(video-unit)",
                "BralaVoManager.onRewardedVideoADS2SCallback(1)",
                "BralaVoManager.onRewardedVideoComplete(video-unit)",
                "BralaVoManager.onRewardedVideoClose(video-unit)"), host.unityMessages());
    }

    /** Loads when asked (checking readiness and the file in the cache), shows, and launches the started screen. */
    private Activity show(MPRewardVoide video, boolean load) {
        TestHost.idleUntil(() -> true);
        if (load) {
            assertFalse(video.isReady());
            video.loadRewardView();
            TestHost.idleUntil(() -> seen("onRewardedVideoLoaded"));
            assertEquals(1, new File(host.activity.getCacheDir(), "video").listFiles().length);
        }
        assertTrue(video.isReady());
        video.showRewardView("reward", "user-1");
        TestHost.idleUntil(() -> true);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(VideoADActivity.class.getName())
                ? VideoADActivity.class : VideoADDialogActivity.class;
        Activity ad = Robolectric.buildActivity(screen, intent).setup().get();
        TestHost.idleUntil(() -> true);
        return ad;
    }

    /** Runs the video's clock fast, holding it at 84 % until a real-time progress tick brought the reward. */
    private void playToTheEnd() throws InterruptedException {
        long started = -1, end = System.currentTimeMillis() + 20000;
        while (!seen("onRewardedVideoComplete")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the video did not end");
            if (started < 0 && seen("onRewardedVideoStart")) started = SystemClock.uptimeMillis();
            if (started >= 0 && SystemClock.uptimeMillis() - started >= 4200 && !seen("onRewardedVideoADS2SCallback")) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Thread.sleep(20);
        }
    }

    private boolean seen(String method) {
        return host.unityMessages().stream().anyMatch(m -> m.contains("." + method));
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static String soundIcon(Activity a) {
        ImageView sound = a.findViewById(id(a, "bralavo_video_adsoundclose"));
        return a.getResources().getResourceEntryName(shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

}
