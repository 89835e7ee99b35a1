/*
 * Static entry points that Unity calls for SDK-wide setup. initAppliction starts the SDK on the UI
 * thread and reports the outcome through onSDKInitSuccessed or onSDKInitFailed. The other methods
 * show the data-upload notice or set and read the upload data level. Each method first reloads
 * sActivity from Unity's current activity and returns early when there is none.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.util.Log;

import com.bralavo.api.SDK;
import com.bralavo.api.SDKInitListener;
import com.unity3d.player.UnityPlayer;

public class UnityAndroidBridge {
    private static final String TAG = "BralaVoManager";

    /**
     * Reassigned at the start of each method below, so it holds the activity seen by the latest
     * call.
     */
    public static Activity sActivity;

    public static void initAppliction(String appid, String appkey){
        sActivity = BralaVoUnityPluginUtils.getActivity();
        Log.d(TAG,"initAppliction............."+"appid:"+appid);
        if (sActivity == null) {
            Log.e(TAG, "init error!,sActivity is null");
            return;
        }
        final String finalAppId = appid;
        final String finalAppKey = appkey;
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "sdk init start....");
                SDK.init(sActivity, finalAppId, finalAppKey, new SDKInitListener() {
                    @Override
                    public void initSuccess() {
                        // Unity receives the fixed string "_appid" as the payload.
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName, "onSDKInitSuccessed", "_appid");
                        Log.d(TAG,"sdk onSDKInitSuccessed ! ");
                    }

                    @Override
                    public void initFail(String reason) {
                        // The SDK's reason string goes to Unity unchanged.
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName, "onSDKInitFailed", reason);
                        Log.d(TAG,"sdk onSDKInitFailed ! "+reason);
                    }
                });
            }
        });
    }

    public static void showUploadDataNotifyDialog(String appid, String appkey) {
        sActivity = BralaVoUnityPluginUtils.getActivity();
        Log.d(TAG, "showUploadDataNotifyDialog.............appid:" + appid);
        if (sActivity == null) {
            Log.e(TAG, "init error!,sActivity is null");
            return;
        }
        final String finalAppId = appid;
        final String finalAppKey = appkey;
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDK.showUploadDataNotifyDialog(sActivity, finalAppId, finalAppKey);
            }
        });
    }

    public static void setUploadDataLevel(int level) {
        sActivity = BralaVoUnityPluginUtils.getActivity();
        Log.d(TAG, "setUploadDataLevel.............appid:" + level);
        if (sActivity == null) {
            Log.e(TAG, "init error!,sActivity is null");
            return;
        }
        // Unlike the other methods, this calls the SDK on the calling thread rather than posting
        // to the UI thread.
        SDK.setUploadDataLevel(sActivity, level);
    }

    public static int getUploadDataLevel() {
        sActivity = BralaVoUnityPluginUtils.getActivity();
        Log.d(TAG, "getUploadDataLevel .............");
        if (sActivity == null) {
            Log.e(TAG, "init error!,sActivity is null,return default -1");
            // -1 tells the caller that no activity was available.
            return -1;
        }
        return SDK.getUploadDataLevel(sActivity);
    }
}
