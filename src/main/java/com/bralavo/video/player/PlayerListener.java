/*
 * Callback interface covering the player lifecycle, from initialisation and data-source errors
 * through start, progress, buffering, pause, resume and completion to close, plus clicks and sound
 * restoration from the surrounding views.
 */
package com.bralavo.video.player;

/**
 * Receives the events of a VideoPlayer and of the views around it (the player view, the CTA bar
 * and the end card). VideoPlayer delivers its events on the main thread.
 */
public interface PlayerListener {

    void onPlayStarted(int duration);

    void onPlayCompleted();

    void onPlayError(String message);

    /**
     * Position and duration, both in milliseconds.
     */
    void onPlayProgress(int position, int duration);

    void onBufferingStart(String message);

    void onBufferingEnd();

    void onPlaySetDataSourceError(String message);

    void onPlayRestart(int position, int duration);

    void onPlayPause(int position);

    void onPlayResume(int position);

    void onSoundStat(boolean isRestored);

    void onPlayClose();

    void onAdClicked();

    void closeADView();

    void onInitCallBack(boolean success);
}
