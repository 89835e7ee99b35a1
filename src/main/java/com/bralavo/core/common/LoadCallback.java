/*
 * AdLoader implements this to turn one request's outcome into AdListener events.
 */
package com.bralavo.core.common;

import com.bralavo.core.model.CampaignResponse;

/**
 * Result of an AdRequest, on the main thread.
 */
public interface LoadCallback {
    void onSuccess(CampaignResponse response);

    void onFailed(String reason);
}
