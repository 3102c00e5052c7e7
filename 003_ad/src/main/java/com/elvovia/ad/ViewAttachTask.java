package com.elvovia.ad;

/**
 * Attaches a player to the controller, then posts a progress update for the saved position so it
 * runs on the main thread after the attach has finished.
 */
final class ViewAttachTask extends Action {
    final AdController2 controller;
    final ImageAdView imageAdView;
    final int position;

    ViewAttachTask(AdController2 controller, ImageAdView imageAdView, int position) {
        this.controller = controller;
        this.imageAdView = imageAdView;
        this.position = position;
    }

    @Override
    void execute() {
        controller.attachPlayer(imageAdView);
        controller.mainHandler.post(new Action() {
            @Override
            void execute() {
                controller.onPageStarted(position);
            }
        });
    }
}
