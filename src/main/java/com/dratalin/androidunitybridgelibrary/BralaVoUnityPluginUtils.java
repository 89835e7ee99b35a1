/*
 * Shared constants for the bridge classes: the Unity object that receives callback messages, and
 * getActivity, which logs the version and returns Unity's current activity.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BralaVoUnityPluginUtils {

    private static final String TAG = "BralaVoManager";
    public static final String BralaVoUnityPluginUtils_version = "v1.0.0";

    public static final String unityCallBackClassName = "BralaVoManager";

    protected static Activity getActivity() {
        Log.i(TAG,"initAppliction.............."+"("+BralaVoUnityPluginUtils_version+")");
        return UnityPlayer.currentActivity;
    }
}
