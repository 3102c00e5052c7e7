/*
 * Shows a system alert dialog built from the ad's image info. Confirm is reported as a click, and
 * cancel or the back key as a close, each with the overlay's current position. stop() builds the
 * dialog, start() shows it only once stop has built it, and release() dismisses it if it is
 * showing. Any exception thrown by a listener is sent to ErrorReporter and goes no further.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

final class OsPromptAction implements AdHost {
    final AdOverlayView adSpec;
    final FiveAdController listener;
    @Nullable
    private Dialog dialog;
    private final Context context;
    private final Ad.AdContent.ImageInfo dialogText;

    OsPromptAction(Context context, AdOverlayView adResponse, FiveAdController listener,
                   Ad.AdContent.ImageInfo onAdEventData) {
        this.context = context;
        this.adSpec = adResponse;
        this.listener = listener;
        this.dialogText = onAdEventData;
    }

    @Override
    public final FrameLayout getLayout() {
        // Returns no layout, because the content appears in a dialog rather than a view.
        return null;
    }

    @Override
    public final void stop() {
        // Builds the dialog but does not show it. The title and message come from the image info's
        // url and path fields.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogText.url);
        TextView textView = new TextView(context);
        textView.setText(dialogText.path);
        builder.setView(textView);

        // The button label falls back to "Install" when the info has no tag. The negative button
        // below falls back to "Cancel" in the same way.
        builder.setPositiveButton(
                dialogText.tag != null ? dialogText.tag : "Install",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            listener.onClick(adSpec.getCurrentPosition());
                        } catch (Throwable throwable) {
                            ErrorReporter.reportError(throwable);
                        }
                    }
                });

        builder.setNegativeButton(
                dialogText.alt != null ? dialogText.alt : "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            listener.onClose(adSpec.getCurrentPosition());
                        } catch (Throwable throwable) {
                            ErrorReporter.reportError(throwable);
                        }
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                try {
                    // Only the back key is consumed. It dismisses the dialog and reports a close,
                    // and other keys return false so default handling applies.
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    dialog.dismiss();
                    listener.onClose(adSpec.getCurrentPosition());
                    return true;
                } catch (Throwable throwable) {
                    ErrorReporter.reportError(throwable);
                    return false;
                }
            }
        });

        this.dialog = builder.create();
        // Touching outside does not dismiss the dialog, so it closes only through a button or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void start() {
        // Does nothing until stop() has built the dialog.
        if (dialog == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public final void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
