/*
 * Shows the full-screen dialog for a FullScreenAdController. It first clears any user pause and
 * records the current screen size, so the controller's ticker only refreshes on later size
 * changes, then stretches the dialog window to fill the screen.
 */
package com.elvovia.ad;

import android.view.WindowManager;

final class ShowDialogAction extends Action {
    final FullScreenAdController controller;

    ShowDialogAction(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    final void execute() {
        // A pause by the user ends before the dialog shows.
        this.controller.videoPlayer.setPausedByUser(false);

        controller.lastWidth = this.controller.screenInfo.getScreenWidth();
        controller.lastHeight = this.controller.screenInfo.getScreenHeight();

        this.controller.dialog.show();

        // Copies the window's current attributes so only width and height change when they are set
        // back.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.controller.dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.controller.dialog.getWindow().setAttributes(params);
    }
}
