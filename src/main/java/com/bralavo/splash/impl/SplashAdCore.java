/*
 * Static count with a single reset, clearShownTimes, that sets it back to zero.
 */
package com.bralavo.splash.impl;

/**
 * Keeps how many splash ads have been shown since the cache was last read.
 */
public final class SplashAdCore {
    private static int shownTimes;

    public static void clearShownTimes() {
        shownTimes = 0;
    }
}
