package com.dratalin.example;

import android.app.Activity;

/** The example's Interstitial part. */
class InterstitialSteps {
    static void run(Activity game) {
    }
}
