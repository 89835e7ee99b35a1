/*
 * Adds playState, starting at STATE_UNPLAY, to VideoAdResult's public fields.
 */
package com.bralavo.video.player;

import com.bralavo.video.api.VideoAdResult;

/**
 * The result of one playback, with the state of its server-to-server reward request.
 */
public class PlayResult extends VideoAdResult {

    public PlayState playState = PlayState.STATE_UNPLAY;
}
