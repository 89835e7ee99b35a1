package com.dratalin.example;

import android.app.Activity;

/** The example's Splash part. */
class SplashSteps {
    static void run(Activity game) {
    }
}
