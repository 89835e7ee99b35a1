/*
 * Robolectric tests of SplashAdLoader against the stub ad server. A load ends in one listener
 * event, recorded as a string, and a filled loader hands out its ads once through fetchAds. Before
 * loading, tests edit the app settings that init saved to shared preferences, the saved per-unit
 * offset and the list of installed packages. They then check caching, paging of the offset and the
 * skipping of installed apps.
 */
package com.bralavo.splash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.privacy.AdConstants;
import com.bralavo.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdLoaderTest {
    private TestHost host;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private SplashAdLoader loader(String unit) {
        SplashAdLoader loader = new SplashAdLoader(host.activity, unit);
        loader.setAdListener(new AdListener() {
            @Override public void onAdfilled() { events.add("filled"); }
            @Override public void onLoadError(AdError error) { events.add(error.getCode() + " " + error.getMessage()); }
            @Override public void onAdLoaded(List<Ad> ads) { events.add("loaded"); }
            @Override public void onAdClicked(Ad ad) { }
            @Override public void onAdClickStart(Ad ad) { }
            @Override public void onAdClickEnd(Ad ad) { }
        });
        return loader;
    }

    private String load(SplashAdLoader loader) {
        // Counts earlier events, so the returned value is the first event this load caused, even
        // if more arrive later.
        int n = events.size();
        loader.loadAds();
        TestHost.idleUntil(() -> events.size() > n);
        return events.get(n);
    }

    private String loadAndFetch(SplashAdLoader loader) {
        String event = load(loader);
        // A fill becomes the first fetched title so paging tests can compare titles. Any other
        // event is returned as it is.
        return event.equals("filled") ? loader.fetchAds().get(0).getTitle() : event;
    }

    private int savedOffset() {
        // Returns -1 when nothing is saved under the unit's offset key.
        return SharedPrefs.getInt(host.activity, AdConstants.PREF_NAME, "offset_splash-unit", -1);
    }

    @Test
    public void loadFillsThenFetchTakesTheAd() {
        SplashAdLoader loader = loader("splash-unit");
        assertEquals("filled", load(loader));
        assertTrue(loader.hasAds());
        List<Ad> ads = loader.fetchAds();
        assertEquals(1, ads.size());
        assertEquals("Game 501", ads.get(0).getTitle());
        assertFalse(loader.hasAds());
        // fetchAds hands the ad out once. Afterwards hasAds is false and another fetch returns
        // null.
        assertNull(loader.fetchAds());
    }

    @Test
    public void cachedAdFillsWithoutRequestUntilTheAppsCacheTimeEnds() throws Exception {
        SharedPreferences prefs = host.activity.getSharedPreferences(AdConstants.PREFS_FILE, 0);
        String key = AdConstants.KEY_SETTINGS + TestHost.APP_ID;
        // Sets cacheTtl to 2000 in the settings saved by init. The 2100 ms sleep below outlasts
        // it.
        prefs.edit().putString(key, new JSONObject(prefs.getString(key, null)).put("cacheTtl", 2000).toString()).commit();
        SplashAdLoader loader = loader("splash-unit");
        assertEquals("filled", load(loader));
        // With the server stopped, the second fill can only come from the cache.
        host.server.stop();
        assertEquals("filled", load(loader));
        assertTrue(loader.hasAds());
        Thread.sleep(2100);
        assertFalse(loader.hasAds());
        assertNull(loader.fetchAds());
    }

    @Test
    public void offsetAdvancesWrapsAndResetsOnEmptyOrFailedAnswers() {
        // Starting at offset 11, three loads give Games 501 to 503, the next answer fails with
        // code 3, and that resets paging. The load after it starts over at Game 501 and saves
        // offset 1.
        SharedPrefs.putInt(host.activity, AdConstants.PREF_NAME, "offset_splash-unit", 11);
        SplashAdLoader loader = loader("splash-unit");
        assertEquals("Game 501", loadAndFetch(loader));
        assertEquals("Game 502", loadAndFetch(loader));
        assertEquals("Game 503", loadAndFetch(loader));
        assertEquals("3 SERVER ERROR", loadAndFetch(loader));
        assertEquals("Game 501", loadAndFetch(loader));
        assertEquals(1, savedOffset());
        host.server.stop();
        // A failed request with the server down also resets the saved offset, to 0. It adds one
        // event, for five in all.
        loader.loadAds();
        TestHost.idleUntil(() -> savedOffset() == 0);
        assertEquals(5, events.size());
    }

    @Test
    public void anInstalledFirstResultLeavesTheNextAdLoaded() throws Exception {
        SharedPreferences prefs = host.activity.getSharedPreferences(AdConstants.PREFS_FILE, 0);
        String key = AdConstants.KEY_SETTINGS + TestHost.APP_ID;
        JSONObject settings = new JSONObject(prefs.getString(key, null));
        // With count 3 and game501 installed, the first result is skipped and Game 502 is the ad
        // left to fetch.
        settings.getJSONObject("units").getJSONObject("splash-unit").put("count", 3);
        prefs.edit().putString(key, settings.toString()).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game501";
        shadowOf(host.activity.getPackageManager()).installPackage(info);
        assertEquals("Game 502", loadAndFetch(loader("splash-unit")));
    }

    @Test
    public void installedAppsGiveCode4() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        shadowOf(host.activity.getPackageManager()).installPackage(info);
        // installed-unit serves the package installed above, so the load fails with code 4.
        assertEquals("4 APP INSTALLED", load(loader("installed-unit")));
    }
}
