package com.dratalin.example;

import android.app.Activity;

/** The example's Video part. */
class VideoSteps {
    static void run(Activity game) {
    }
}
