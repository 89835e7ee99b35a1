/*
 * Exercises the Unity bridge's entry points under Robolectric: SDK start, upload-data level and
 * the consent dialog. Each test gets a fresh TestHost, and only the first test calls initSdk, so
 * the others start from an SDK that is not initialised. openDialog removes the stored settings for
 * APP_ID and then asks the bridge for the dialog, which must be showing. press clicks one policy
 * button and checks the level it stored and that the dialog closed.
 */
package com.dratalin.androidunitybridgelibrary;

import static com.bralavo.testing.TestHost.APP_ID;
import static com.bralavo.testing.TestHost.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.bralavo.core.common.PrivacyManager;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.privacy.AdConstants;
import com.bralavo.privacy.PrivacyPolicyView;
import com.bralavo.privacy.SdkContext;
import com.bralavo.testing.TestHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void initThroughTheBridgeReachesUnity() {
        host.initSdk();
        assertEquals(Collections.singletonList("BralaVoManager.onSDKInitSuccessed(_appid)"), host.unityMessages());
        assertTrue(SdkContext.isInitialized());
        // The server's unit settings are kept; a unit it did not describe gets the loaders' defaults.
        assertEquals(1, AdCacheManager.getInstance(host.activity).get("video-unit", 0).getRequestOffset());
        assertEquals(-2, AdCacheManager.getInstance(host.activity).get("other-unit", 0).getRequestOffset());
    }

    @Test
    public void initWithWrongKeyFails() {
        // A wrong key must reach Unity as onSDKInitFailed naming the app id, and must leave the
        // SDK uninitialised.
        UnityAndroidBridge.initAppliction(APP_ID, "bad-key");
        // The failure is reported asynchronously, so this waits for the first message.
        TestHost.idleUntil(() -> !host.unityMessages().isEmpty());
        assertEquals(Collections.singletonList("BralaVoManager.onSDKInitFailed(wrong appKey for app " + APP_ID + ")"),
                host.unityMessages());
        assertFalse(SdkContext.isInitialized());
    }

    @Test
    public void uploadDataLevelThroughTheBridge() {
        // A fresh host reads 0; level 2 allows uploads and level 3 forbids them.
        assertEquals(0, UnityAndroidBridge.getUploadDataLevel());
        UnityAndroidBridge.setUploadDataLevel(2);
        assertEquals(2, UnityAndroidBridge.getUploadDataLevel());
        assertTrue(PrivacyManager.getInstance(host.activity).canUploadData());
        UnityAndroidBridge.setUploadDataLevel(3);
        assertFalse(PrivacyManager.getInstance(host.activity).canUploadData());
    }

    @Test
    public void withoutActivityNothingIsSent() {
        // With no Unity activity, both calls must do nothing: the level reads -1, nothing reaches
        // Unity and no dialog exists.
        UnityPlayer.currentActivity = null;
        UnityAndroidBridge.initAppliction(APP_ID, APP_KEY);
        UnityAndroidBridge.showUploadDataNotifyDialog(APP_ID, APP_KEY);
        // Runs everything posted to the main thread, so a late message or dialog would still be
        // caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, UnityAndroidBridge.getUploadDataLevel());
        assertTrue(host.unityMessages().isEmpty());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogLoadsThePolicyAndAgreeTickedStartsTheSdk() {
        PrivacyPolicyView view = openDialog();
        WebView webView = find(view, "bralavo_policy_webview");
        // The policy page must load privacy.html under the address that HttpUtil.server() returns.
        assertEquals(HttpUtil.server() + "privacy.html", shadowOf(webView).getLastLoadedUrl());
        // Agreeing with the box ticked must give level 1, unlike the 2 given without it, and must
        // start the SDK.
        this.<CheckBox>find(view, "bralavo_policy_check_box").setChecked(true);
        press(view, "bralavo_policy_agree_view", 1);
        TestHost.idleUntil(SdkContext::isInitialized);
    }

    @Test
    public void eachButtonGivesItsLevelAndCloses() {
        // Agree without the box gives 2, while reject and close both give 3. Each press needs a
        // new dialog because the previous one closes.
        press(openDialog(), "bralavo_policy_agree_view", 2);
        TestHost.idleUntil(() -> prefs().contains(AdConstants.KEY_SETTINGS + APP_ID)); // SDK.init ran
        press(openDialog(), "bralavo_policy_reject_view", 3);
        press(openDialog(), "bralavo_policy_close_view", 3);
    }

    /** The WebView's calls when the page loads but an image on an unreachable host fails. */
    @Test
    public void aFailedImageLeavesThePolicyShown() {
        PrivacyPolicyView view = openDialog();
        WebView webView = find(view, "bralavo_policy_webview");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Reports a failed sub-resource: a host-lookup error on a request that is not for the main
        // frame, as the WebView gives for an image.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://images.unreachable.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // After the page finishes, the content must show and the loading view must hide, so a
        // failed image does not hide the policy.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, find(view, "bralavo_policy_content_view").getVisibility());
        assertEquals(View.GONE, find(view, "bralavo_policy_loading_view").getVisibility());
    }

    private PrivacyPolicyView openDialog() {
        // commit writes synchronously, so the settings are gone before the bridge is called.
        prefs().edit().remove(AdConstants.KEY_SETTINGS + APP_ID).commit();
        UnityAndroidBridge.showUploadDataNotifyDialog(APP_ID, APP_KEY);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The policy view is the first child of the dialog's content frame.
        return (PrivacyPolicyView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void press(PrivacyPolicyView view, String button, int level) {
        find(view, button).performClick();
        assertEquals(level, UnityAndroidBridge.getUploadDataLevel());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T find(PrivacyPolicyView view, String name) {
        // The unchecked cast lets each caller choose the view type; a wrong choice fails with
        // ClassCastException where the result is used.
        return (T) view.findViewById(ResourceUtil.getResId(host.activity, name, "id"));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return host.activity.getSharedPreferences(AdConstants.PREFS_FILE, 0);
    }
}
