/*
 * Robolectric tests of MPAppWall in the Unity bridge package. The wall opens as a dialog, and the
 * tests reach its ListView through the latest dialog and read each row's app name. One test taps a
 * row and checks the store page it opens. The other opens an unknown unit and checks that back
 * closes the dialog without finishing the activity.
 */
package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavo.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.initSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The shown wall's list; its rows are the list's children as laid out on the screen. */
    private static ListView list() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until a dialog is showing, so idleUntil can poll this before the wall
        // opens.
        if (dialog == null || !dialog.isShowing()) return null;
        return (ListView) dialog.findViewById(com.GalvaNo.ToweHero.R.id.bralavo_appwall_brListView);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // getChildAt counts only rows laid out on screen, so a longer list would yield only its
        // visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(
                    com.GalvaNo.ToweHero.R.id.bralavo_appwall_tvAppName)).getText().toString());
        }
        return names;
    }

    @Test
    public void preloadOpenAndTapAnApp() {
        MPAppWall wall = new MPAppWall("appwall-unit");
        wall.preloadWall();
        wall.openWall();
        // Three rows appear only after the data arrives and the list is laid out.
        TestHost.idleUntil(() -> list() != null && list().getChildCount() == 3);
        ListView list = list();
        assertEquals(Arrays.asList("Game 601", "Game 602", "Game 603"), names(list));

        list.getChildAt(1).performClick();
        // The started intent is recorded on the activity itself.
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.example/com.example.game602", opened.getDataString());
    }

    @Test
    public void unknownUnitListsNothingAndTheGameGoesOn() {
        MPAppWall wall = new MPAppWall("no-such-unit");
        wall.openWall();
        // Any log under the AppwallAd tag marks the failed load as finished.
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("AppwallAd").size() > 0);
        assertEquals(0, list().getChildCount());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both down and up are sent. The dialog closes, the activity keeps running and nothing is
        // opened.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestHost.idleUntil(() -> !dialog.isShowing());
        assertFalse(host.activity.isFinishing());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
