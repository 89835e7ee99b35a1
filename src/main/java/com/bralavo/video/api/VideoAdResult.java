/*
 * Plain mutable holder of one playback's outcome, with public fields and no logic; PlayResult
 * extends it with the reward request state.
 */
package com.bralavo.video.api;

/**
 * The outcome of one playback, handed to VideoAdListener.onAdClose.
 */
public class VideoAdResult {

    public enum PLAYSTATUS {
        PLAYING,
        PLAYED,
        PLAYFAILED_FILE_NOT_EXSITS,
        PLAYFAILED_FILE_ERROR
    }

    /**
     * Null until set, as the field has no initial value.
     */
    public PLAYSTATUS playStatus;
    /** Last reported position in milliseconds. */
    public int currentPosition;
    public String message;
    public boolean autoPlay;
    public boolean isClosedByUser;
    public boolean isSkipped;
    /** Wall-clock time of the last accepted click, in milliseconds. */
    public long duration;
}
