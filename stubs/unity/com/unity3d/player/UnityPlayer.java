// Stand-in for the Unity engine's UnityPlayer, which the Unity host program supplies at run time.
// It holds the current activity and prints each message the bridge sends to a Unity object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints the target object, method and message to standard output; the real UnityPlayer
     * instead delivers the message to the named GameObject's method in the running Unity scene.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println(obj + "." + method + "(" + msg + ")");
    }
}
