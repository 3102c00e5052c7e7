/*
 * Shows the fullscreen dialog. It first clears the pause request, stores the current screen size
 * in FullscreenAd so the poll loop starts from it, and scales the player for that size. After
 * showing, it widens the dialog window to fill the screen.
 */
package com.elvovia.ad;

import android.view.WindowManager;

final class ShowDialogRunnable implements Runnable {
    final FullscreenAd fullscreenAd;

    ShowDialogRunnable(FullscreenAd fullscreenAd) {
        this.fullscreenAd = fullscreenAd;
    }

    @Override
    public final void run() {
        fullscreenAd.player.setPauseRequested(false);
        fullscreenAd.screenWidth = fullscreenAd.screenInfo.getScreenWidth();
        fullscreenAd.screenHeight = fullscreenAd.screenInfo.getScreenHeight();
        float scale = AdViewHelper.calculateScale(fullscreenAd.adData, fullscreenAd.screenWidth, fullscreenAd.screenHeight);
        fullscreenAd.player.setScaleValue(scale);

        fullscreenAd.dialog.show();

        // Copies the window's current attributes so that only width and height change when they
        // are set back.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(fullscreenAd.dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        fullscreenAd.dialog.getWindow().setAttributes(layoutParams);
    }
}
