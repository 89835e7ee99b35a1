/*
 * Drives rewarded-video ads through MPRewardVoide under Robolectric, using TestHost to start the
 * SDK and to record what reaches Unity and the server. The show helper loads the video, calls
 * showRewardView and builds whichever screen activity the SDK's started intent names. The
 * playToTheEnd helper then advances the main looper's clock until completion is reported. Every
 * test relies on setUp giving each video a 5000 ms length, and on tearDown closing the host so no
 * state carries over between tests.
 */
package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralavo.core.model.AdData;
import com.bralavo.testing.TestHost;
import com.bralavo.video.player.VideoPlayer;
import com.bralavo.video.ui.VideoADActivity;
import com.bralavo.video.ui.VideoADDialogActivity;
import com.bralavo.video.ui.view.PlayerView;
import com.bralavo.video.ui.view.VideoAdDialogView;
import com.bralavo.video.ui.view.VideoAdView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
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
        // Every data source reports a 5000 ms duration and no preparation delay, and the 4200 ms
        // threshold in playToTheEnd is measured against that length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void fullScreenVideoRewardsAndCloses() throws Exception {
        // Full-screen flag 1 must open VideoADActivity, and flag 0 at the dialog test must open
        // VideoADDialogActivity.
        playToTheEndAndClose(1, VideoADActivity.class);
        String server = host.output();
        // The whole server log is the assertion message, so a failure shows every request made.
        // The second request must carry the showRewardView user id URL-encoded in msg1, with "="
        // sent as %3D.
        assertTrue(server, server.contains("GET /report?event=1004706&type=1"));
        assertTrue(server, server.contains("GET /report?event=1004707&type=1&msg1=userId%3Duser-1"));
    }

    @Test
    public void dialogVideoRewardsAndCloses() throws Exception {
        playToTheEndAndClose(0, VideoADDialogActivity.class);
    }

    @Test
    public void isReadyWithoutAnActivityIsFalse() {
        // With no current Unity activity, isReady must answer false rather than fail.
        UnityPlayer.currentActivity = null;
        assertFalse(new MPRewardVoide("video-unit", 1, 1, 0).isReady());
    }

    @Test
    public void isSilentStartsTheVideoMuted() throws Exception {
        // The fourth constructor argument chooses a silent start: 1 must show the sound-off icon
        // and 0 the sound-on icon. The second show skips loading, so the video cached by the first
        // call must make a new MPRewardVoide ready at once.
        assertEquals("bralavo_video_soundclose_close", soundIcon(show(new MPRewardVoide("video-unit", 1, 1, 1), true)));
        assertEquals("bralavo_video_soundclose_open", soundIcon(show(new MPRewardVoide("video-unit", 1, 1, 0), false)));
    }

    @Test
    public void resumingAPausedVideoHidesTheLoadingView() {
        View loading = new View(host.activity);
        VideoPlayer player = new VideoPlayer();
        // The loading view is handed to the player so that its visibility can be checked after the
        // pause and restart.
        player.init(host.activity, loading, null, null, new ImageView(host.activity), true, false, null);
        player.play("/video.mp4", 0);
        // Waits for real playback, so that pause acts on a playing video and start is a resume
        // rather than a first start.
        TestHost.idleUntil(player::isPlaying);
        player.pause();
        player.start();
        TestHost.idleUntil(() -> true);
        assertEquals(View.GONE, loading.getVisibility());
        // The player is released by hand because no activity owns it here.
        player.release();
    }

    @Test
    public void dialogScreenWithNoAdToShowOpens() {
        // Opening the dialog screen with no ad shown must not throw while Robolectric runs it
        // through create, start and resume.
        Robolectric.buildActivity(VideoADDialogActivity.class).setup();
    }

    @Test
    public void rotatingTheDialogStopsThePlayerItReplaces() throws Exception {
        // Load true and full-screen 0 give the dialog screen with the video playing in
        // bralavo_video_layout.
        Activity ad = show(new MPRewardVoide("video-unit", 1, 0, 0), true);
        ViewGroup box = ad.findViewById(id(ad, "bralavo_video_layout"));
        PlayerView old = null;
        // Keeps the last PlayerView child, which is the player that is running before the
        // rotation.
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof PlayerView) old = (PlayerView) box.getChildAt(i);
        }
        TestHost.idleUntil(old::isPlaying);
        Configuration land = new Configuration(ad.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly with a landscape copy of the current
        // configuration, so the activity swaps its player without being recreated, and the old
        // player must stop.
        ad.onConfigurationChanged(land);
        assertFalse(old.isPlaying());
    }

    @Test
    public void dialogCardWithoutABannerInitialises() {
        Activity a = host.activity;
        // Inflates the dialog card layout by name and removes its banner, so initView must cope
        // with the banner missing.
        View root = LayoutInflater.from(a).inflate(a.getResources().getIdentifier("bralavo_video_dialog", "layout", a.getPackageName()), null);
        View banner = root.findViewById(id(a, "bralavo_video_app_banner"));
        ((ViewGroup) banner.getParent()).removeView(banner);
        new VideoAdDialogView(a).initView(root);
    }

    @Test
    public void endCardBoundTwiceHoldsOneCard() throws Exception {
        VideoAdView card = new VideoAdView(host.activity);
        // Minimal ad data with only an id and a title.
        AdData data = new AdData(new JSONObject().put("id", "1").put("title", "App"));
        card.initData(data, "video-unit", null, null);
        // Binding the same data a second time must replace the card, not add a second one.
        card.initData(data, "video-unit", null, null);
        assertEquals(1, card.getChildCount());
    }

    private void playToTheEndAndClose(int fullScreen, Class<? extends Activity> screen) throws Exception {
        // Sound on (0) and loading first, so the whole path from load to close is exercised.
        Activity ad = show(new MPRewardVoide("video-unit", 1, fullScreen, 0), true);
        assertEquals(screen, ad.getClass());
        playToTheEnd();
        // At the end, the end card's banner must be visible; the close icon must then finish the
        // activity.
        assertTrue(ad.findViewById(id(ad, "bralavo_video_app_banner")).isShown());
        ad.findViewById(id(ad, "bralavo_video_icon_close")).performClick();
        TestHost.idleUntil(ad::isFinishing);
        // Unity must hear exactly these messages in this order; an extra, missing or reordered
        // message fails the test.
        assertEquals(Arrays.asList("BralaVoManager.onSDKInitSuccessed(_appid)",
                "BralaVoManager.onRewardedVideoLoaded(video-unit)",
                "BralaVoManager.onRewardedVideoStart(video-unit)",
                "BralaVoManager.onRewardedVideoADS2SCallback(1)",
                "BralaVoManager.onRewardedVideoComplete(video-unit)",
                "BralaVoManager.onRewardedVideoClose(video-unit)"), host.unityMessages());
    }

    /** Loads when asked (checking readiness and the file in the cache), shows, and launches the started screen. */
    private Activity show(MPRewardVoide video, boolean load) {
        // Lets the host settle before checking that the unit is not yet ready.
        TestHost.idleUntil(() -> true);
        if (load) {
            assertFalse(video.isReady());
            video.loadRewardView();
            TestHost.idleUntil(() -> seen("onRewardedVideoLoaded"));
            // Loading must leave exactly one file in the cache's video folder.
            assertEquals(1, new File(host.activity.getCacheDir(), "video").listFiles().length);
        }
        assertTrue(video.isReady());
        video.showRewardView("reward", "user-1");
        TestHost.idleUntil(() -> true);
        // The SDK starts its screen from the host activity, and Robolectric only records that
        // intent, so the screen is built here from the same intent with its extras.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // Any class other than VideoADActivity is taken to be the dialog screen.
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(VideoADActivity.class.getName())
                ? VideoADActivity.class : VideoADDialogActivity.class;
        Activity ad = Robolectric.buildActivity(screen, intent).setup().get();
        TestHost.idleUntil(() -> true);
        return ad;
    }

    /** Runs the video's clock fast, holding it at 84 % until a real-time progress tick brought the reward. */
    private void playToTheEnd() throws InterruptedException {
        // started holds the looper clock at the moment start was reported (-1 until then); end is
        // a real-time limit of 20 s.
        long started = -1, end = System.currentTimeMillis() + 20000;
        while (!seen("onRewardedVideoComplete")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the video did not end");
            if (started < 0 && seen("onRewardedVideoStart")) started = SystemClock.uptimeMillis();
            // Once the clock is 4200 ms past start (84 % of 5000) and no reward has arrived, the
            // clock stops moving. Only due work runs while the sleep lets real time pass for a
            // progress tick. Otherwise each pass moves the clock by 100 ms.
            if (started >= 0 && SystemClock.uptimeMillis() - started >= 4200 && !seen("onRewardedVideoADS2SCallback")) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Real sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    private boolean seen(String method) {
        // Matching "." plus the name means "onRewardedVideoLoaded" finds
        // "BralaVoManager.onRewardedVideoLoaded(video-unit)" whatever the argument is.
        return host.unityMessages().stream().anyMatch(m -> m.contains("." + method));
    }

    private static int id(Activity a, String name) {
        // getIdentifier returns 0 for an unknown name, and findViewById then gives null.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static String soundIcon(Activity a) {
        ImageView sound = a.findViewById(id(a, "bralavo_video_adsoundclose"));
        // Returns the entry name of the resource the icon's drawable was created from, for example
        // "bralavo_video_soundclose_close", using Robolectric's record of that resource id.
        return a.getResources().getResourceEntryName(shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

}
