/*
 * Sets up one test's environment. It clears the SDK's static state, starts the stub ad server on a
 * free port and points the SDK at it through a system property. It then builds a Robolectric
 * activity, makes it Unity's current activity and tees System.out into a buffer. close undoes the
 * output, activity and server parts, so every test that builds a host must call it.
 */
package com.bralavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bralavo.privacy.SdkContext;
import com.bralavo.stub.AdServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the host's part in tests: the ad-server stand-in, the game's activity, Unity's inbox. */
public class TestHost {
    public static final String APP_ID = "bralavo-demo-app";
    public static final String APP_KEY = "demo-key";

    public final AdServer server;
    public final Activity activity;
    /**
     * Kept so close can restore it.
     */
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public TestHost() throws Exception {
        // Runs first, so singletons created during this test see the new server and activity
        // rather than state from an earlier test.
        resetSdkState();
        // Port 0 lets the server pick a free port, which port() reads back.
        server = AdServer.start(new File("stubs/adserver/data"), 0);
        System.setProperty("bralavo.server", "http://127.0.0.1:" + server.port() + "/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Autoflush pushes each println through to the buffer at once, so unityMessages sees lines
        // as soon as they are printed.
        System.setOut(new PrintStream(new TeeStream(originalOut, captured), true));
    }

    public void close() {
        System.setOut(originalOut);
        UnityPlayer.currentActivity = null;
        server.stop();
    }

    /** The SDK keeps process-wide singletons; each test starts from a fresh process's state. */
    private static void resetSdkState() throws Exception {
        for (String name : new String[] {"com.bralavo.ad.common.image.ImageLoader",
                "com.bralavo.video.loader.VideoAdManager", "com.bralavo.core.config.AdCacheManager",
                "com.bralavo.core.common.PrivacyManager", "com.bralavo.core.db.DatabaseHelper"}) {
            // Each listed class must declare a static field named instance, or the lookup throws
            // and the host fails to build.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // An open database helper is closed before its reference is dropped.
            if (field.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) {
                ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
        Object context = SdkContext.getInstance();
        for (String name : new String[] {"initialized", "appContext", "appId", "appKey"}) {
            Field field = SdkContext.class.getDeclaredField(name);
            field.setAccessible(true);
            // initialized is set to false and the reference fields to null.
            field.set(context, name.equals("initialized") ? (Object) false : null);
        }
        SdkContext.getInstallQueue().clear();
        Field shown = Class.forName("com.bralavo.splash.impl.SplashAdCore").getDeclaredField("shownTimes");
        shown.setAccessible(true);
        // The static shownTimes counter on SplashAdCore goes back to 0.
        shown.setInt(null, 0);
    }

    /** The lines that the Unity stand-in printed, as "object.method(message)". */
    public List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (String line : output().split("\n")) {
            // Only lines starting with BralaVoManager. count, so the server's request lines are
            // skipped.
            if (line.startsWith("BralaVoManager.")) out.add(line.trim());
        }
        return out;
    }

    /** Everything printed since the host started: Unity's messages and the stand-in's request lines. */
    public String output() {
        // Takes the same lock as TeeStream's buffer writes, so reads and writes from other threads
        // do not interleave.
        synchronized (captured) {
            return captured.toString();
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs queued main-looper tasks each round. The 10 ms sleep lets background threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after success runs tasks posted alongside the change that met the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void initSdk() {
        // Goes through the Unity bridge and waits for its onSDKInit message, not for SdkContext.
        com.dratalin.androidunitybridgelibrary.UnityAndroidBridge.initAppliction(APP_ID, APP_KEY);
        idleUntil(() -> unityMessages().stream().anyMatch(m -> m.contains("onSDKInit")));
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int x) throws java.io.IOException {
            a.write(x);
            synchronized (b) {
                b.write(x);
            }
        }
    }
}
