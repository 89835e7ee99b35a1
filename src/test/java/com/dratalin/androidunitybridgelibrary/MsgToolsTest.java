/*
 * Checks that MsgTools.showMsg toasts on Unity's current activity only when its flag is true. No
 * TestHost is used: the test sets and clears UnityPlayer.currentActivity itself.
 */
package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgToolsTest {
    @After
    public void tearDown() {
        // Clears the static activity so it does not carry into other tests.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void showMsgToastsOnlyWhenAsked() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MsgTools tools = new MsgTools();
        tools.showMsg("quiet", false);
        assertEquals(0, ShadowToast.shownToastCount());
        tools.showMsg("hello", true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
