package com.dratalin.example;

import android.app.Activity;

/** The example's AppWall part. */
class AppWallSteps {
    static void run(Activity game) {
    }
}
