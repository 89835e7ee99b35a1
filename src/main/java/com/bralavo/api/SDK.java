/*
 * Static entry points that register the app and keep the user's consent. init fetches the app's
 * settings from the server's init endpoint on the background executor and stores them in
 * SharedPreferences under the app id, where AdConfigManager and AdCacheManager read them. It then
 * initialises SdkContext, so later loads see the unit settings. The upload-data level is an int in
 * the same preferences file; PrivacyManager reads it, and the policy dialog's view records it.
 */
package com.bralavo.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bralavo.core.util.HttpUtil;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.privacy.AdConstants;
import com.bralavo.privacy.PrivacyPolicyView;
import com.bralavo.privacy.SdkContext;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * SDK entry point: registers the app with the ad server and keeps the user's data-upload choice.
 */
public final class SDK {
    private static final String TAG = "SDK";
    private static final String KEY_UPLOAD_DATA_LEVEL = "upload_data_level";

    private SDK() {
    }

    public static void init(Context context, String appId, String appKey) {
        init(context, appId, appKey, null);
    }

    /**
     * Asks the server for the app's settings off the main thread. On 200 the settings are kept and
     * SdkContext is marked initialised; the listener hears the result on the main thread, with the
     * server's reply text as the failure reason.
     */
    public static void init(Context context, final String appId, final String appKey, final SDKInitListener listener) {
        // The application context is kept because the job outlives this call and may outlive an
        // activity.
        final Context appContext = context.getApplicationContext();
        final String url = HttpUtil.server() + "init?appId=" + StringUtils.encode(appId)
                + "&appKey=" + StringUtils.encode(appKey);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String failure = null;
                try {
                    HttpUtil.Response response = HttpUtil.get(url);
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        // Parsing before storing means non-JSON text throws into the catch below,
                        // leaving the settings unstored and SdkContext uninitialised; what is
                        // stored is the re-serialised object.
                        appContext.getSharedPreferences(AdConstants.PREFS_FILE, Context.MODE_PRIVATE).edit()
                                .putString(AdConstants.KEY_SETTINGS + appId, new JSONObject(response.text()).toString()).apply();
                        // The settings are written before SdkContext.init, so reads made after
                        // initialisation find them.
                        SdkContext.getInstance().init(appContext, appId, appKey);
                    } else {
                        failure = response.text();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "init failed", e);
                    // String.valueOf keeps failure non-null even when the exception has no
                    // message, so the listener hears initFail rather than initSuccess.
                    failure = String.valueOf(e.getMessage());
                }
                final String reason = failure;
                if (listener != null) {
                    SdkContext.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success is signalled by failure staying null; any path that sets it
                            // reports initFail with that text.
                            if (reason == null) {
                                listener.initSuccess();
                            } else {
                                listener.initFail(reason);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 1 agreed with the box ticked, 2 agreed, 3 refused.
     */
    public static void setUploadDataLevel(Context context, int level) {
        // Stored as given, with no range check, so any int is kept and PrivacyManager treats every
        // value but 3 as allowed.
        SharedPrefs.putInt(context, AdConstants.PREFS_FILE, KEY_UPLOAD_DATA_LEVEL, level);
    }

    /**
     * 0 while the user has not chosen.
     */
    public static int getUploadDataLevel(Context context) {
        return SharedPrefs.getInt(context, AdConstants.PREFS_FILE, KEY_UPLOAD_DATA_LEVEL, 0);
    }

    /**
     * Shows the privacy policy in a dialog. The view stores the choice and calls init itself; every
     * button dismisses the dialog.
     */
    public static void showUploadDataNotifyDialog(Activity activity, String appId, String appKey) {
        // Default dialog theme with the title bar removed, so the policy view fills the content
        // area.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        PrivacyPolicyView policyView = new PrivacyPolicyView(activity, appId, appKey);
        policyView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(policyView);
        dialog.show();
        // The page loads after show, from the same server base as init and ad requests.
        policyView.loadPage(HttpUtil.server() + "privacy.html");
    }
}
