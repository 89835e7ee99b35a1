package com.dratalin.example;

import android.app.Activity;

import com.dratalin.androidunitybridgelibrary.UnityAndroidBridge;

/** The example's SDK part: start the SDK as a Unity game does. */
class SdkSteps {
    static void run(Activity game) {
        UnityAndroidBridge.initAppliction(UnityGameExample.prop("example.appId", "bralavo-demo-app"),
                UnityGameExample.prop("example.appKey", "demo-key"));
        UnityGameExample.idle(1500);
    }
}
