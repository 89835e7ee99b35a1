/*
 * Base for background work in which only execute is required; the start, finish and cancel hooks
 * do nothing unless overridden.
 */
package com.bralavo.core.request;

/**
 * Work that AdRequestor runs off the main thread: onStart, execute, onFinish; onCancel instead of
 * onFinish when execute throws.
 */
public abstract class BaseTask {
    public abstract void execute();

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onCancel() {
    }
}
