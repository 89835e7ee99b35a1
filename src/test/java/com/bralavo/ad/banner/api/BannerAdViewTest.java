/*
 * Robolectric tests that drive BannerAdView against the stub ad server started by TestHost and
 * record every listener callback, in order, in a shared list. Each test builds a fresh host, so
 * SDK singletons and the server start over. Most tests initialise the SDK first and wait until
 * SdkContext reports it is ready. The banner's view tree is searched for TextViews to check what
 * it shows.
 */
package com.bralavo.ad.banner.api;

import static com.bralavo.testing.TestHost.APP_ID;
import static com.bralavo.testing.TestHost.APP_KEY;
import static com.bralavo.testing.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavo.api.SDK;
import com.bralavo.privacy.SdkContext;
import com.bralavo.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {
    private TestHost host;
    /**
     * Callbacks as short strings, in arrival order. Tests compare whole sequences, so an extra or
     * reordered callback fails them.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private BannerAdView banner(String placementId) {
        BannerAdView banner = new BannerAdView(host.activity, placementId);
        banner.setAdListener(new BannerAdListener() {
            public void onAdLoaded() { calls.add("loaded"); }
            public void onLoadError(int code) { calls.add("error " + code); }
            public void onAdShowed() { calls.add("showed"); }
            public void onAdClicked() { calls.add("clicked"); }
            public void onAdClose() { calls.add("close"); }
        });
        return banner;
    }

    private void initSdk() {
        SDK.init(host.activity, APP_ID, APP_KEY);
        // Init completes asynchronously, so a load made before this wait could still see an
        // uninitialised SDK.
        idleUntil(SdkContext::isInitialized);
    }

    /**
     * Depth-first, so a parent comes before its children and children keep their order. The same
     * out list is filled and returned.
     */
    private static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static TextView shown(BannerAdView banner, String text) {
        for (TextView view : texts(banner, new ArrayList<>())) {
            // contentEquals compares against any CharSequence, so styled text still matches.
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("not shown: " + text);
    }

    @Test
    public void loadsShowsClicksAndCloses() {
        initSdk();
        BannerAdView banner = banner("banner-unit");
        host.activity.addContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        banner.load();
        idleUntil(() -> calls.contains("showed"));
        // Exactly these two, in this order: no error and no click yet.
        assertEquals(List.of("loaded", "showed"), calls);
        shown(banner, "Game 301");
        shown(banner, "Install");
        idleUntil(() -> banner.iconView.getDrawable() != null); // the icon, through ImageLoader

        banner.performClick();
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("https://play.example/com.example.game301", opened.getDataString());
        // Child 1 of the banner is the close button. Close follows clicked in the recorded order.
        banner.getChildAt(1).performClick(); // the close button
        assertEquals(List.of("loaded", "showed", "clicked", "close"), calls);
    }

    @Test
    public void reportsInitUploadLevelAndNetworkErrors() {
        // This load comes before initSdk. The asserted order pairs each load with its code: before
        // init it is 3, at upload level 3 it is 5, and an unknown unit at level 2 gives 1.
        banner("banner-unit").load();
        initSdk();
        SDK.setUploadDataLevel(host.activity, 3);
        banner("banner-unit").load();
        SDK.setUploadDataLevel(host.activity, 2);
        banner("no-such-unit").load();
        idleUntil(() -> calls.size() == 3);
        assertEquals(List.of("error 3", "error 5", "error 1"), calls);
    }

    /** A colour left 0 takes the default resource; a set one is used. */
    @Test
    public void configColoursDefaultWhenUnset() {
        initSdk();
        BannerAdView banner = banner("banner-unit");
        BannerConfig config = new BannerConfig();
        // Only the app-name colour is set, so the description colour stays 0.
        config.setAppNameColor(android.R.color.holo_red_dark);
        banner.setConfig(config);
        host.activity.addContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        banner.load();
        idleUntil(() -> calls.contains("showed"));
        // holo_red_dark resolves to 0xffcc0000 here, while the unset description colour falls back
        // to the default, 0xff616161.
        assertEquals(0xffcc0000, shown(banner, "Game 301").getCurrentTextColor());
        assertEquals(0xff616161, shown(banner, "Demo ad 1 of banner-unit.").getCurrentTextColor());
    }
}
