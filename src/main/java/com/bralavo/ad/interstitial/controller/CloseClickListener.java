/*
 * Closes the popup when its close button is tapped, going through the popup's delayed dismiss.
 */
package com.bralavo.ad.interstitial.controller;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final InterstitialPopup host;

    CloseClickListener(InterstitialPopup popup) {
        host = popup;
    }

    @Override
    public final void onClick(View view) {
        host.dismiss();
    }
}
