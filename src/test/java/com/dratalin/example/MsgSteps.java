package com.dratalin.example;

import android.app.Activity;

/** The example's Msg part. */
class MsgSteps {
    static void run(Activity game) {
    }
}
