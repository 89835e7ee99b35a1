package com.bralavo.video.api;

import com.bralavo.api.AdError;

/**
 * Error reported for a video ad load or playback.
 */
public class VideoAdError extends AdError {
}
