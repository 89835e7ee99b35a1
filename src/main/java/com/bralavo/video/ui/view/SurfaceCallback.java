/*
 * Ties SurfaceHolder lifecycle events to PlayerView's idle, destroyed and player fields. The
 * display is wired only when the view already holds a player.
 */
package com.bralavo.video.ui.view;

import android.view.SurfaceHolder;

/**
 * Follows the surface of a PlayerView: a new surface becomes the player's display and clears the
 * view's idle and destroyed flags; a destroyed surface sets destroyed. When the surface comes back
 * after being destroyed (the host returned to the foreground), a started, unfinished playback
 * continues on it.
 */
final class SurfaceCallback implements SurfaceHolder.Callback {

	private final PlayerView playerView;

	SurfaceCallback(PlayerView playerView) {
		this.playerView = playerView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Read before the flag is cleared below, so the first creation, with destroyed still
		// false, never restarts playback.
		boolean recreated = playerView.destroyed;
		playerView.idle = false;
		playerView.destroyed = false;
		if (playerView.player == null) {
			return;
		}
		playerView.player.setDisplay(holder);
		// The position check keeps a video that never began from starting here. A prepared player
		// resumes, and an unprepared one goes through playVideo.
		if (recreated && !playerView.hidden && playerView.getCurPosition() > 0 && !playerView.isComplete()) {
			if (playerView.player.hasPrepared()) {
				playerView.resumePlayer();
			} else {
				playerView.playVideo();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		playerView.destroyed = true;
		if (playerView.player != null) {
			// Detaches the gone surface from the player. The next surfaceCreated attaches the new
			// one.
			playerView.player.setDisplay(null);
		}
	}
}
