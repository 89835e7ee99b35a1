/*
 * Robolectric tests of the Unity-side native ad bridge, BralaVoNaitve, whose results come back as
 * printed Unity messages read through TestHost. A load yields a JSON message whose objects array
 * carries each ad's adId and index. registerView places a clickable overlay in the activity's
 * content for an index, and unRegisterView removes it. The tests cover the click callback order,
 * indexes with no ad, a missing activity, installed apps left out and unknown units.
 */
package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.bralavo.testing.TestHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private List<String> messages(String method) {
        // The trailing ( stops a method name from matching longer names that share its prefix.
        return host.unityMessages().stream().filter(m -> m.startsWith("BralaVoManager." + method + "("))
                .collect(Collectors.toList());
    }

    private JSONArray loaded(BralaVoNaitve bridge) throws Exception {
        bridge.loadAd();
        TestHost.idleUntil(() -> !messages("onNativeAdLoaded").isEmpty());
        String m = messages("onNativeAdLoaded").get(0);
        // The payload is the text between the first ( and the last character, which is the closing
        // ).
        return new JSONObject(m.substring(m.indexOf('(') + 1, m.length() - 1)).getJSONArray("objects");
    }

    private ViewGroup content() {
        return host.activity.findViewById(android.R.id.content);
    }

    @Test
    public void loadRegisterTapUnregister() throws Exception {
        BralaVoNaitve bridge = new BralaVoNaitve("native-unit", 2);
        JSONArray ads = loaded(bridge);
        assertEquals(2, ads.length());
        assertEquals("202", ads.getJSONObject(1).getString("adId"));
        // index is a string giving the ad's position in the loaded array, and registerView takes
        // the same string.
        assertEquals("1", ads.getJSONObject(1).getString("index"));

        int before = content().getChildCount();
        bridge.registerView(10, 20, 300, 200, "1");
        // The overlay is appended after the existing children, so it sits at index before.
        TestHost.idleUntil(() -> content().getChildCount() == before + 1);
        View overlay = content().getChildAt(before);
        assertTrue(overlay.performClick());
        TestHost.idleUntil(() -> !messages("onNativeAdClicked").isEmpty());

        List<String> clicks = host.unityMessages().stream().filter(m -> m.contains("Click"))
                .map(m -> m.substring(0, m.indexOf('('))).collect(Collectors.toList());
        // Click start and end are reported before clicked.
        assertEquals(List.of("BralaVoManager.onNativeAdClickStart", "BralaVoManager.onNativeAdClickEnd",
                "BralaVoManager.onNativeAdClicked"), clicks);
        assertTrue(messages("onNativeAdClicked").get(0).contains("\"adId\":\"202\""));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.example/com.example.game202", intent.getDataString());

        bridge.unRegisterView("1");
        TestHost.idleUntil(() -> content().getChildCount() == before);
        // After unregistering, the removed overlay handles no click: no new click message and no
        // started activity.
        assertFalse(overlay.performClick());
        // A condition that is already true just idles the looper once.
        TestHost.idleUntil(() -> true);
        assertEquals(1, messages("onNativeAdClicked").size());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void registerViewWithNoAdAtTheIndexAddsNoOverlay() throws Exception {
        BralaVoNaitve bridge = new BralaVoNaitve("native-unit", 2);
        int before = content().getChildCount();
        // Registering before any load adds nothing, and index 2 lies past the two loaded ads.
        bridge.registerView(10, 20, 300, 200, "0");
        assertEquals(2, loaded(bridge).length());
        bridge.registerView(10, 20, 300, 200, "2");
        TestHost.idleUntil(() -> true);
        assertEquals(before, content().getChildCount());
    }

    @Test
    public void withoutAnActivityFillAndLoadDoNothing() {
        UnityPlayer.currentActivity = null;
        BralaVoNaitve bridge = new BralaVoNaitve("native-unit", 2);
        bridge.fillAd();
        // Passes as long as neither call throws when there is no current activity.
        bridge.loadAd();
    }

    @Test
    public void fillThenLoadLeavesOutInstalledApps() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game201";
        // With game201 installed, only 202 remains and its index becomes 0, so indexes follow the
        // filtered list.
        shadowOf(host.activity.getPackageManager()).installPackage(info);
        BralaVoNaitve bridge = new BralaVoNaitve("native-unit", 2);
        bridge.fillAd();
        TestHost.idleUntil(() -> !messages("onNativeAdfilled").isEmpty());
        // The filled message carries only the unit id.
        assertEquals("BralaVoManager.onNativeAdfilled(native-unit)", messages("onNativeAdfilled").get(0));
        JSONArray ads = loaded(bridge);
        assertEquals(1, ads.length());
        assertEquals("202", ads.getJSONObject(0).getString("adId"));
        assertEquals("0", ads.getJSONObject(0).getString("index"));
    }

    @Test
    public void unknownUnitReportsTheLoadError() {
        new BralaVoNaitve("no-such-unit", 2).loadAd();
        TestHost.idleUntil(() -> !messages("onNativeLoadError").isEmpty());
        assertTrue(messages("onNativeLoadError").get(0).contains("no-such-unit"));
        assertTrue(messages("onNativeAdLoaded").isEmpty());
    }
}
