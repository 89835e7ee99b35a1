/*
 * Callback that receives the int result code of a background task.
 */
package com.bralavo.core.request;

/**
 * Told how a task run by AdRequestor ended (a RequestState value), on the task's thread.
 */
public interface TaskListener {
    void onStatusChanged(int state);
}
