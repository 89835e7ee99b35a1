/*
 * Holds only a VideoPlayer and reads its mediaPlayer field each tick, so it follows whichever
 * media player is current and does nothing while none plays.
 */
package com.bralavo.video.player;

import android.media.MediaPlayer;

import java.util.TimerTask;

/**
 * One progress tick of a VideoPlayer, run on its progress Timer: while the video plays it keeps
 * the player's position, reports position and duration (milliseconds) and updates the countdown
 * (seconds).
 */
final class ProgressTimerTask extends TimerTask {

    private final VideoPlayer player;

    ProgressTimerTask(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            MediaPlayer mediaPlayer = player.mediaPlayer;
            // Paused or missing players skip the tick, so the last stored position stays as it
            // was.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            player.currentPosition = position;
            player.postProgress(position, duration);
            // Integer division truncates, e.g. 12,999 ms gives 12 seconds.
            player.updateCountdown(position / 1000, duration / 1000);
        } catch (Exception e) {
            // the player was released between the checks
        }
    }
}
