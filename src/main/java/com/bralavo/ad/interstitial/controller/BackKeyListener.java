package com.bralavo.ad.interstitial.controller;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {
    final InterstitialPopup host;

    BackKeyListener(InterstitialPopup popup) {
        host = popup;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Only key code 4 (KeyEvent.KEYCODE_BACK) is consumed. The presenter is released before
        // dismiss.
        if (i != 4) {
            return false;
        }
        // One press sends a key down and a key up; only the down closes, the up is consumed.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (host.adPresenter != null) {
            host.adPresenter.release();
        }
        host.dismiss();
        return true;
    }
}
