/*
 * Runs a BaseTask's lifecycle on a BackgroundExecutor thread and reports SUCCESS or FAILED to an
 * optional listener. An exception from onStart, execute or onFinish sends the task to onCancel and
 * results in FAILED. The listener is called on that same background thread after either path.
 */
package com.bralavo.core.request;

import android.content.Context;

import com.bralavo.core.util.Logger;
import com.bralavo.core.util.thread.BackgroundExecutor;

/**
 * Runs a task on the background executor, then tells the listener how it ended.
 */
public class AdRequestor {
    private static final String TAG = "AdRequestor";
    public AdRequestor(Context context) {
        // the tasks carry the context they need
    }

    public void request(final BaseTask task, final TaskListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int state;
                try {
                    task.onStart();
                    task.execute();
                    task.onFinish();
                    // state is set only after onFinish returns, so a throw inside onFinish also
                    // counts as FAILED and leads to onCancel.
                    state = RequestState.SUCCESS;
                } catch (Exception e) {
                    Logger.e(TAG, "task failed", e);
                    task.onCancel();
                    state = RequestState.FAILED;
                }
                if (listener != null) {
                    listener.onStatusChanged(state);
                }
            }
        });
    }
}
