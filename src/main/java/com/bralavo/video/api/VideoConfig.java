/*
 * Plain settings bean: VideoAd reads the show mode to choose the screen, and the whole object
 * travels to the player inside VideoAdUnit.
 */
package com.bralavo.video.api;

/**
 * How a video ad is shown: orientation (1 portrait, 2 landscape), show mode (1 full-screen
 * activity, otherwise the dialog), sound, and the button colour resource ids (-1 keeps the
 * default look).
 */
public class VideoConfig {
    /**
     * Starts at 0, which is neither 1 nor 2, until setmOrientation is called.
     */
    private int orientation;
    private int showMode;
    /**
     * False by default, so the video plays with sound.
     */
    private boolean silent;
    private int buttonBgColor = -1;
    private int buttonTextColor = -1;

    public int getmOrientation() {
        return orientation;
    }

    public void setmOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getShowMode() {
        return showMode;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getButtonBgColor() {
        return buttonBgColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }
}
