/*
 * Receives the outcome of SDK.init on the main thread, with the failure reason.
 */
package com.bralavo.api;

public interface SDKInitListener {
    void initSuccess();

    void initFail(String reason);
}
