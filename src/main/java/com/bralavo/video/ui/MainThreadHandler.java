/*
 * Handler bound to the Looper passed in, holding the dialog activity; handleMessage only defers to
 * the base Handler, so posted Runnables run on that looper.
 */
package com.bralavo.video.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainThreadHandler extends Handler {

	final VideoADDialogActivity activity;

	MainThreadHandler(VideoADDialogActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		super.handleMessage(msg);
	}
}
