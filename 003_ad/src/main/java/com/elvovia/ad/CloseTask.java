package com.elvovia.ad;

/**
 * On the main thread, tells the listener about the click, if there is one, and then clears the
 * app's current ad.
 */
final class CloseTask extends Action {
    final AdController2 controller;
    final CallbackDispatcher dispatcher;

    CloseTask(AdController2 controller, CallbackDispatcher dispatcher) {
        this.controller = controller;
        this.dispatcher = dispatcher;
    }

    @Override
    void execute() {
        if (this.dispatcher != null) {
            this.dispatcher.notifyClick();
        }

        AppEnvironment.getInstance().clearCurrentAd((Object) null);
    }
}
