/*
 * Held in PlayResult.playState, which starts at STATE_UNPLAY.
 */
package com.bralavo.video.player;

/**
 * State of the server-to-server reward request of one playback.
 */
public enum PlayState {
    STATE_UNPLAY,
    STATE_PLAYING,
    STATE_PLAYED,
    STATE_FAILED
}
