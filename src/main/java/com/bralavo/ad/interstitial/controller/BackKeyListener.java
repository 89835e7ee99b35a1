package com.bralavo.ad.interstitial.controller;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {
    final InterstitialPopup host;

    BackKeyListener(InterstitialPopup popup) {
        host = popup;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the back key is consumed. The presenter is released before dismiss.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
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
