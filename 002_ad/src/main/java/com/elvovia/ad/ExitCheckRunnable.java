/*
 * After a redirect, polls every 200 ms whether this app's process is still in the foreground, and
 * ends fullscreen mode as soon as it is not. Polling stops quietly once the attempt limit is
 * reached.
 */
package com.elvovia.ad;

import android.app.ActivityManager;

import java.util.List;

final class ExitCheckRunnable implements Runnable {
    private final int timeoutMs;

    final FullscreenAd fullscreenAd;
    private int attempts;

    ExitCheckRunnable(FullscreenAd fullscreenAd) {
        this.fullscreenAd = fullscreenAd;
        this.timeoutMs = 5000;
        this.attempts = 0;
    }
    @Override
    public final void run() {
        // timeoutMs / 200 is 25 and the count is compared before it increments. Runs with counts 0
        // to 25 perform a check; the 27th run returns, giving 26 checks over about five seconds.
        if (attempts++ > timeoutMs / 200) {
            return;
        }

        boolean running = false;
        // "activity" is Context.ACTIVITY_SERVICE. A null process list leaves running false, so
        // fullscreen mode ends.
        List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager) fullscreenAd.activity.getSystemService("activity")).getRunningAppProcesses();
        if (runningApps != null) {
            String packageName = fullscreenAd.activity.getPackageName();
            for (ActivityManager.RunningAppProcessInfo app : runningApps) {
                // Only a foreground process whose name equals this app's package name counts as
                // still running.
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && app.processName.equals(packageName)) {
                    running = true;
                    break;
                }
            }
        }
        if (!running) {
            fullscreenAd.exitFullScreen();
        } else {
            fullscreenAd.handler.postDelayed(this, 200);
        }
    }
}
