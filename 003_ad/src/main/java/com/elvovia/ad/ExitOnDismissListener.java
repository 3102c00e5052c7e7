/*
 * Listens for dismissal of the full-screen dialog and closes the ad through the controller's
 * exitFullScreen. Any error thrown during that exit is reported rather than thrown.
 */
package com.elvovia.ad;

import android.content.DialogInterface;

final class ExitOnDismissListener implements DialogInterface.OnDismissListener {
    final FullScreenAdController controller;

    ExitOnDismissListener(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        try {
            this.controller.exitFullScreen();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
