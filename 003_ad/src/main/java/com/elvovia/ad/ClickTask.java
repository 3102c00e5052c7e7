/*
 * Builds the click-through URL on a worker thread started by AdController2.onClick2 and sends the
 * resulting VIEW intent down one of three routes. When the app id equals "46", the intent goes
 * through AppEnvironment and a CloseTask follows on the main thread. When useWebRedirect is set,
 * AppEnvironment receives the intent together with the slot. Otherwise a RedirectTask on the main
 * thread acts on the ad's redirect mode.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

final class ClickTask extends Action {
    final AdController2 controller;
    private final Ad.ReportRule videoTracking;
    final String slotId;
    final AdInfo adInfo;
    final boolean soundEnabled;
    final int position;
    final CallbackDispatcher dispatcher;
    /**
     * Set to true by the only constructor, so RedirectTask notifies the listener after it acts.
     */
    final boolean notifyOnFinish;

    ClickTask(AdController2 controller, Ad.ReportRule videoTracking, String slotId, AdInfo adInfo, boolean soundEnabled, int position, CallbackDispatcher dispatcher) {
        this.notifyOnFinish = true;
        this.controller = controller;
        this.videoTracking = videoTracking;
        this.slotId = slotId;
        this.adInfo = adInfo;
        this.soundEnabled = soundEnabled;
        this.position = position;
        this.dispatcher = dispatcher;
    }

    @Override
    void execute() {
        // Only a report rule whose target type is CLICK adds its "pp" URL here, and then only if
        // no earlier event sent it.
        boolean canTrack = this.videoTracking != null && this.videoTracking.target != null && this.videoTracking.target.type == Ad.ReportRule.ReportType.CLICK;
        Map<String, String> params = this.controller.buildParams(this.videoTracking, canTrack);
        if (this.videoTracking != null) {
            // A report rule without an id ends the click here, with no URL built, no redirect and
            // no listener callback.
            if (this.videoTracking.id == null) {
                return;
            }

            params.put("to", this.videoTracking.id);
        }

        // "tp" carries the REDIRECT type code and "sm" the screen mode at the time the task runs.
        params.put("tp", TrackingEventType.REDIRECT.code + "");
        params.put("sm", this.controller.getScreenMode().value + "");
        // Asks the settings store whether this ad is selected for the slot, and passes the answer
        // into the URL.
        boolean due = this.controller.settingsStore.isAdSelected(this.slotId, this.adInfo.ad.source.attributes);
        String destUrl = this.controller.urlBuilder.buildAdUrl("bc", this.adInfo.ad, this.adInfo.format, this.controller.adRequest, this.slotId, this.adInfo.loadTime, this.soundEnabled, this.position, due, params);
        Uri uri = Uri.parse(destUrl);
        Intent clickIntent = new Intent("android.intent.action.VIEW", uri);
        clickIntent.setFlags(268435456);
        if (AppEnvironment.getInstance().components.config.appId.equals("46")) {
            AppEnvironment.getInstance().post(new AdController2.IntentLauncher(this.controller.context, clickIntent));
            // The close task is posted after the intent launcher, so the listener hears about the
            // click and the current ad is cleared.
            this.controller.mainHandler.post(new CloseTask(this.controller, this.dispatcher));
        } else if (this.controller.useWebRedirect) {
            AppEnvironment.getInstance().postIntent(this.slotId, clickIntent);
            if (this.dispatcher != null) {
                // In this route the listener is notified right away on this worker thread, not
                // through the main handler.
                this.dispatcher.notifyClick();
            }
        } else {
            RedirectTask runOnUI = new RedirectTask(this, clickIntent, destUrl);
            this.controller.mainHandler.post(runOnUI);
        }

    }
}
