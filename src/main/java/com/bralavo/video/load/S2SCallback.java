/*
 * VideoAdLoader.requestS2S calls exactly one of these per request.
 */
package com.bralavo.video.load;

/**
 * Result of the server-to-server reward call, delivered on the main thread.
 */
public interface S2SCallback {
    void success();

    void failed(String reason);
}
