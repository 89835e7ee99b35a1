package com.dratalin.example;

import android.app.Activity;

/** The example's Banner part. */
class BannerSteps {
    static void run(Activity game) {
    }
}
