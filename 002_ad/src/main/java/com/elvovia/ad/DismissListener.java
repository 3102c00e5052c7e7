/*
 * Dialog dismiss listener that ends fullscreen mode through FullscreenAd.exitFullScreen, which
 * ignores repeat calls.
 */
package com.elvovia.ad;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {
    final FullscreenAd fullscreenAd;

    DismissListener(FullscreenAd fullscreenAd) {
        this.fullscreenAd = fullscreenAd;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        fullscreenAd.exitFullScreen();
    }
}
