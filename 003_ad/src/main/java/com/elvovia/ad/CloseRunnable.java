/*
 * Posted by ClickRedirectTask for one fixed app id: reports the click to the listener, if there is
 * one, then clears the environment's current ad.
 */
package com.elvovia.ad;

final class CloseRunnable extends Action {
    final FiveAdController controller;
    final CallbackDispatcher listener;

    CloseRunnable(FiveAdController controller, CallbackDispatcher listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    final void execute() {
        if (listener != null) {
            listener.notifyClick();
        }
        AppEnvironment.getInstance().clearCurrentAd((Object) null);
    }
}
