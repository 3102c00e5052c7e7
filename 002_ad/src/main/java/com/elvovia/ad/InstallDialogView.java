/*
 * Prompts the user to install an app through an Android AlertDialog built from the OsPrompt title,
 * message and button labels. The dialog is built in stop() and shown in start(), so start does
 * nothing until stop has run; destroy dismisses it and clears the field. The install button
 * reports onClick3 to the session, and the cancel button and the back key report onClose2, each
 * with the player's ad info. getContainer returns null because the prompt adds no view to the
 * layouts.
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

// アプリのインストールを促すダイアログ
final class InstallDialogView implements AdContainer {
    private final Context context;
    final AdPlayerView ad;
    final AdSession listener;
    private final FrameLayout outerLayout;
    private final FrameLayout innerLayout;
    private final AdData.AdContent.OsPrompt dialogConfig;

    /**
     * Null until stop() builds the dialog, and null again after destroy().
     */
    private @Nullable Dialog dialog;
    private final SizedAd sizedAd;

    InstallDialogView(Context context,
                      SizedAd sizedAd,
                      AdPlayerView ad,
                      FrameLayout outerLayout,
                      FrameLayout innerLayout,
                      AdSession listener,
                      AdData.AdContent.OsPrompt dialogConfig) {
        this.context = context;
        this.sizedAd = sizedAd;
        this.ad = ad;
        this.outerLayout = outerLayout;
        this.innerLayout = innerLayout;
        this.listener = listener;
        this.dialogConfig = dialogConfig;
    }

    @Override
    public FrameLayout getContainer() { return null; }

    @Override
    public void start() {
        // A call to start before stop has built the dialog returns without doing anything.
        if(dialog == null){
            return;
        }
        dialog.show();
    }

    @Override
    public void stop() {
        // Each call builds a new dialog and overwrites the field.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(dialogConfig.title);

        TextView textView = new TextView(context);
        textView.setText(dialogConfig.message);
        alert.setView(textView);

        // A null label falls back to a fixed English default; the same holds for the negative
        // button below.
        alert.setPositiveButton(
                dialogConfig.installButtonText != null ? dialogConfig.installButtonText : "Install",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick3(ad.getAdInfo());
                    }
                });
        alert.setNegativeButton(
                dialogConfig.cancelButtonText != null ? dialogConfig.cancelButtonText : "Cancell",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClose2(ad.getAdInfo());
                    }
                });
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key dismisses the dialog and reports a close; returning true consumes
                // the key, and every other key returns false so the dialog handles it as usual.
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    dialog.dismiss();
                    listener.onClose2(ad.getAdInfo());
                    return true;
                }
                else{
                    return false;
                }
            }
        });
        dialog = alert.create();
        // Touches outside the dialog do not cancel it, so it closes through the buttons, the back
        // key or destroy().
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void destroy() {
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

}
