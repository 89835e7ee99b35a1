/*
 * Runs after InterstitialPopup.dismiss() posts it. It releases the presenter, closes the window
 * and restores alpha, then clears isShowing even if a step threw.
 */
package com.bralavo.ad.interstitial.controller;

final class DismissTask implements Runnable {
    final InterstitialPopup host;

    DismissTask(InterstitialPopup popup) {
        host = popup;
    }

    @Override
    public final void run() {
        try {
            if (host.adPresenter != null) {
                host.adPresenter.release();
            }
            host.dismissWindow();
            host.setWindowAlpha(1.0f);
        } catch (Exception e) {
        }
        host.isShowing = false;
    }
}
