/*
 * Robolectric tests of InterstitialPopup shown as a dialog (type 2) or full screen (type 1) over a
 * TestHost activity, with the SDK initialised against the stub server before each test. Every
 * listener callback is appended to calls, and tests assert the full sequence. Closing is checked
 * in two steps: wait for the close callback, then advance the main looper's clock so the delayed
 * dismissal runs. One test uses an activity whose window manager rejects addView, which reaches
 * the failure path of show.
 */
package com.bralavo.ad.interstitial.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.bralavo.ad.interstitial.api.InterstitialAdListener;
import com.bralavo.core.util.DeviceUtil;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialPopupTest {
    private TestHost host;
    /**
     * Shared by every popup in a test. unknownPlacementAndFinishingActivityReportLoadErrors clears
     * it between its two parts.
     */
    private final List<String> calls = new ArrayList<>();
    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onAdLoaded() { calls.add("loaded"); }
        public void onLoadError(int code) { calls.add("error " + code); }
        public void onAdShowed() { calls.add("showed"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClose() { calls.add("close"); }
    };

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private InterstitialPopup show(String placement, int type) {
        InterstitialPopup popup = new InterstitialPopup(host.activity, placement, null, type, null, listener);
        popup.show();
        return popup;
    }

    private View view(InterstitialPopup popup, String id) {
        // Resolves the id by its resource name through ResourceUtil and searches only the popup's
        // content view.
        return popup.getContentView().findViewById(ResourceUtil.getResourceId(host.activity, id, "id"));
    }

    /** The popup closes in a task posted 100 ms ahead on the main looper's clock. */
    private void closeAfterDelay(InterstitialPopup popup) {
        TestHost.idleUntil(() -> calls.contains("close"));
        // idleFor advances the looper clock by 100 ms and runs tasks that come due, which is what
        // dismisses the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(popup.isShowing());
    }

    @Test
    public void dialogShowsTheAdOpensItsClickAndCloses() {
        InterstitialPopup popup = show("interstitial-unit", 2);
        assertTrue(popup.isShowing());
        TestHost.idleUntil(() -> calls.contains("showed"));
        assertEquals("Game 401", popup.titleText.getText().toString());
        assertEquals("Install", popup.ctaButton.getText().toString());
        assertEquals(View.VISIBLE, popup.ctaButton.getVisibility());
        // Both images arrive after the showed callback, so both drawables are waited for.
        TestHost.idleUntil(() -> popup.iconImage.getDrawable() != null && popup.bannerImage.getDrawable() != null);

        popup.ctaButton.performClick();
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("https://play.example/com.example.game401", opened.getDataString());

        // The close icon is found by its resource name.
        view(popup, "bralavo_icon_close").performClick();
        closeAfterDelay(popup);
        assertEquals(Arrays.asList("loaded", "showed", "clicked", "close"), calls);
    }

    @Test
    public void unknownPlacementAndFinishingActivityReportLoadErrors() {
        // An unknown unit reports error 2, then closes, and shows a network-error toast.
        InterstitialPopup popup = show("no-such-unit", 2);
        closeAfterDelay(popup);
        assertEquals(Arrays.asList("error 2", "close"), calls);
        assertEquals("Internet connection error,  please check the network.", ShadowToast.getTextOfLatestToast());

        calls.clear();
        // A finishing activity makes show fail at once: nothing is shown, only error 4 is
        // reported, and there is no close.
        host.activity.finish();
        assertFalse(show("interstitial-unit", 2).isShowing());
        assertEquals(Arrays.asList("error 4"), calls);
    }

    /** Created but not yet shown: adding a window on its token fails, as it does on a device. */
    public static class UnattachedActivity extends Activity {
        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) return service;
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                // This is the exception a window add on an invalid token raises.
                if (method.getName().equals("addView")) throw new WindowManager.BadTokenException("token null is not valid");
                return method.invoke(service, args);
            });
        }
    }

    @Test
    public void showOnAnUnattachedWindowUndimsAndReportsError4() {
        Activity activity = Robolectric.buildActivity(UnattachedActivity.class).create().get();
        InterstitialPopup popup = new InterstitialPopup(activity, "interstitial-unit", null, 2, null, listener);
        popup.show();
        assertFalse(popup.isShowing());
        // Alpha back at 1 means the dimming applied before the failed add was undone.
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
        assertEquals(Arrays.asList("error 4"), calls);
    }

    @Test
    public void fullScreenFillsTheWindowAndClosesOnBack() {
        InterstitialPopup popup = show("interstitial-unit", 1);
        View decor = host.activity.getWindow().getDecorView();
        // The decor must be laid out, with a non-zero height, for the height comparison below to
        // mean anything.
        assertTrue(decor.getHeight() > 0);
        // Full-screen height is the decor height minus the status bar height.
        assertEquals(decor.getHeight() - DeviceUtil.getStatusBarHeight(host.activity), popup.getHeight());
        assertFalse(popup.isClippingEnabled());
        // In full-screen mode the content view itself carries the id bralavo_content_view.
        assertEquals(popup.getContentView(), view(popup, "bralavo_content_view"));
        TestHost.idleUntil(() -> calls.contains("showed"));

        // Back is sent to the content view, not the activity. Only close follows showed, with no
        // click.
        popup.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closeAfterDelay(popup);
        assertEquals(Arrays.asList("loaded", "showed", "close"), calls);
    }
}
