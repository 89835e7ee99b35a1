/*
 * Preloads the app wall for the configured unit, waits, opens it and reads its rows from the
 * newest Robolectric dialog. After a tap, it prints the intent that the application recorded. The
 * waits are real time in UnityGameExample.idle, so the SDK's background loads can finish.
 */
package com.dratalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GalvaNo.ToweHero.R;
import com.dratalin.androidunitybridgelibrary.MPAppWall;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The example's AppWall part: preload the wall, open it, list its rows, tap one. */
class AppWallSteps {
    static void run(Activity game) {
        MPAppWall wall = new MPAppWall(UnityGameExample.prop("example.appwallUnit", "appwall-unit"));
        wall.preloadWall();
        UnityGameExample.idle(1500);
        wall.openWall();
        UnityGameExample.idle(1000);

        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.bralavo_appwall_brListView);
        System.out.println("app wall rows: " + list.getChildCount());
        // ListView children are only the rows laid out, so the printed count can be lower than the
        // number of wall entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.bralavo_appwall_tvAppName)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.bralavo_appwall_tvAppDesc)).getText() + " | ["
                    + ((TextView) list.getChildAt(i).findViewById(R.id.bralavo_appwall_btnDownload)).getText() + "] icon "
                    + (((ImageView) list.getChildAt(i).findViewById(R.id.bralavo_appwall_ivIcon)).getDrawable() != null
                            ? "shown" : "missing"));
        }
        // Row 1 is the second row and is tapped only when at least two rows exist; performClick
        // prints true when a click listener ran.
        if (list.getChildCount() > 1) {
            System.out.println("tap on row 1: " + list.getChildAt(1).performClick());
            UnityGameExample.idle(200);
        }
        // Takes the next recorded started intent, or null when the tap started nothing.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
    }
}
