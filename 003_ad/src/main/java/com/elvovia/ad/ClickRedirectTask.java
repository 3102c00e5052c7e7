/*
 * Builds the click beacon URL for one ad click and sends the resulting ACTION_VIEW intent down one
 * of three paths. FiveAdController.onClick creates it with the sound state, position and listener
 * captured at click time, and runs it on a new thread. The URL is assembled on that thread, and
 * the work that starts activities is handed to AppEnvironment or to the controller's main handler.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

final class ClickRedirectTask extends Action {
    final FiveAdController controller;
    final Ad.ReportRule tracking;
    final String slotId;
    final AdInfo layout;
    final boolean soundEnabled;
    final int position;
    final CallbackDispatcher listener;
    final boolean notifyOnFinish;

    ClickRedirectTask(FiveAdController controller, Ad.ReportRule tracking,
                      String slotId, AdInfo layout, boolean soundEnabled,
                      int position, CallbackDispatcher listener) {
        this.controller = controller;
        this.tracking = tracking;
        this.slotId = slotId;
        this.layout = layout;
        this.soundEnabled = soundEnabled;
        this.position = position;
        this.listener = listener;
        // Always true from this constructor; RedirectRunnable checks it before calling
        // notifyClick.
        this.notifyOnFinish = true;
    }

    @Override
    final void execute() {
        boolean containsClick = tracking != null
                && tracking.target != null
                && tracking.target.type == Ad.ReportRule.ReportType.CLICK;
        Map<String, String> extraParams = controller.buildExtraParams(tracking, containsClick);
        if (tracking != null) {
            // A tracking rule without an id ends the task here, with no beacon URL, no intent and
            // no click callback.
            if (tracking.id == null) { return; }
            extraParams.put("to", tracking.id);
        }

        extraParams.put("tp", TrackingEventType.REDIRECT.code + "");
        extraParams.put("sm", ScreenMode.NORMAL.value + "");
        boolean isManualAction = controller.adStorage.isAdSelected(slotId, layout.ad.source.attributes);
        final String clickUrl = controller.beaconUrlBuilder.buildAdUrl("bc", layout.ad, layout.format, controller.adKey, slotId,
                layout.loadTime, soundEnabled, position, isManualAction,
                extraParams);
        Uri beaconUri = Uri.parse(clickUrl);
        final Intent intent = new Intent(Intent.ACTION_VIEW, beaconUri);
        // Needed because controller.activity is a plain Context, which may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (AppEnvironment.getInstance().components.config.appId.equals("46")) {
            AppEnvironment.getInstance().post(new FiveAdController.StartActivityTask(controller.activity, intent));
            controller.mainHandler.post(new CloseRunnable(controller, listener));
        } else if (controller.useInternalBrowser) {
            AppEnvironment.getInstance().postIntent(slotId, intent);
            if (listener != null) {
                listener.notifyClick();
            }
        } else {
            final RedirectRunnable r = new RedirectRunnable(this, intent, clickUrl);
            controller.mainHandler.post(r);
        }
    }
}
