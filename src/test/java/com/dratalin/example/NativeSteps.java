package com.dratalin.example;

import android.app.Activity;

/** The example's Native part. */
class NativeSteps {
    static void run(Activity game) {
    }
}
