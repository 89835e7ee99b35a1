/*
 * Robolectric tests of VideoAdLoader with the stub ad server, covering load errors, cache entries
 * whose files are gone, and a download that never gets an answer. Listener results go into one
 * list: errors as "code message" strings and loaded ads as the ad list itself. Helpers wait until
 * the list grows.
 */
package com.bralavo.video.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.model.AdData;
import com.bralavo.testing.TestHost;
import com.bralavo.video.loader.cache.CacheEntryDao;
import com.bralavo.video.loader.cache.VideoCacheManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdLoaderTest {
    private TestHost host;
    /**
     * Holds both strings and lists, so the asserts compare toString output.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void loadErrorsNameTheirCause() {
        load("no-such-unit");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(host.activity.getPackageManager()).installPackage(installed);
        load("installed-unit");
        // no-such-unit gives 3 and installed-unit gives 4, in the order loaded.
        assertEquals("[3 SERVER ERROR, 4 APP INSTALLED]", results.toString());
    }

    @Test
    public void cachedAdWhoseFileIsGoneIsSkippedAndDropped() {
        VideoAdLoader loader = load("video-unit");
        AdData ad = loader.getCachedAd();
        assertNotNull(ad);
        DatabaseHelper db = DatabaseHelper.getInstance(host.activity);
        // Deletes the file behind the DAO's record for the cached ad. getCachedAd then returns
        // null, and the unit's cached ads are removed as well.
        assertTrue(new File(CacheEntryDao.from(db).findByPackage(ad.getPackageName()).getFilePath()).delete());
        assertNull(loader.getCachedAd());
        assertTrue(VideoCacheManager.from(db).getAds("video-unit").isEmpty());
    }

    @Test
    public void downloadThatOutlivesTheUnitTimeoutFailsWith301() throws Exception {
        // A bound socket on a free port that accepts connections into its backlog but never
        // answers. try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            VideoAdLoader loader = loader("video-unit");
            loader.downloadVideo(new AdData(new JSONObject().put("id", "9").put("packageName", "com.example.slow")
                    .put("videoUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/slow.mp4")));
            // 61 seconds on the looper clock is past the unit's timeout, which ends the download
            // with code 301.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            TestHost.idleUntil(() -> !results.isEmpty());
            assertEquals("[301 VIDEO DONWLOAD TIME_OUT]", results.toString());
        }
    }

    private VideoAdLoader load(String unitId) {
        // Counts results first, so the wait ends on this load's own result.
        int before = results.size();
        VideoAdLoader loader = loader(unitId);
        loader.loadAd();
        TestHost.idleUntil(() -> results.size() > before);
        return loader;
    }

    private VideoAdLoader loader(String unitId) {
        VideoAdLoader loader = new VideoAdLoader(host.activity, unitId);
        loader.resetAdType();
        loader.setAdListener(new AdListener() {
            public void onAdfilled() {
            }

            public void onLoadError(AdError error) {
                results.add(error.getCode() + " " + error.getMessage());
            }

            public void onAdLoaded(List<Ad> ads) {
                results.add(ads);
            }

            public void onAdClicked(Ad ad) {
            }

            public void onAdClickStart(Ad ad) {
            }

            public void onAdClickEnd(Ad ad) {
            }
        });
        return loader;
    }
}
