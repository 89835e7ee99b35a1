/*
 * Starts the SDK with the configured app id and key, sets the upload-data level to 3 and prints
 * it. It then opens the consent dialog, clicks Agree in the policy view, and prints whether the
 * dialog still shows and the level that results. Real-time waits give the SDK's background work
 * time to finish between steps.
 */
package com.dratalin.example;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.bralavo.core.util.ResourceUtil;
import com.dratalin.androidunitybridgelibrary.UnityAndroidBridge;

import org.robolectric.shadows.ShadowDialog;

/** The example's SDK part: start the SDK, choose an upload-data level and agree in the consent dialog. */
class SdkSteps {
    static void run(Activity game) {
        // The demo id and key apply unless -Dexample.appId or -Dexample.appKey is given.
        String appId = UnityGameExample.prop("example.appId", "bralavo-demo-app");
        String appKey = UnityGameExample.prop("example.appKey", "demo-key");
        UnityAndroidBridge.initAppliction(appId, appKey);
        UnityGameExample.idle(1500);

        UnityAndroidBridge.setUploadDataLevel(3);
        System.out.println("upload data level after setUploadDataLevel(3): " + UnityAndroidBridge.getUploadDataLevel());

        UnityAndroidBridge.showUploadDataNotifyDialog(appId, appKey);
        UnityGameExample.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("consent dialog showing: " + dialog.isShowing());
        // The policy view is the first child of the dialog's content frame.
        ViewGroup policy = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        policy.findViewById(ResourceUtil.getResId(game, "bralavo_policy_agree_view", "id")).performClick();
        UnityGameExample.idle(1500);
        System.out.println("after Agree: dialog showing " + dialog.isShowing()
                + ", upload data level " + UnityAndroidBridge.getUploadDataLevel());
    }
}
