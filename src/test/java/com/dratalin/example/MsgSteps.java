/*
 * Asks MsgTools for a toast, reads its text back through Robolectric's toast record, then prints a
 * message through pirntMsg.
 */
package com.dratalin.example;

import android.app.Activity;

import com.dratalin.androidunitybridgelibrary.MsgTools;

import org.robolectric.shadows.ShadowToast;

/** The example's Msg part: a toast from Unity, and a printed message. */
class MsgSteps {
    static void run(Activity game) {
        MsgTools tools = new MsgTools();
        tools.showMsg("Hello from the game", true);
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
        tools.pirntMsg("Printed by MsgTools.pirntMsg");
    }
}
