/*
 * Runs on the main thread after a click and opens the click target according to the ad's redirect
 * mode, then notifies the listener. Browser mode starts the prepared VIEW intent, beacon mode
 * sends only the redirect beacon, and app mode tries the ad's own click URL and falls back to the
 * browser intent.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.os.Build;

final class RedirectTask extends Action {
    final ClickTask clickTask;
    final Intent intent;
    final String url;

    RedirectTask(ClickTask clickTask, Intent intent, String url) {
        this.clickTask = clickTask;
        this.intent = intent;
        this.url = url;
    }

    @Override
    void execute() {
        Ad.RedirectMode clickBehavior = this.clickTask.adInfo.ad.source.redirectMode;
        if (clickBehavior == Ad.RedirectMode.REDIRECT_IN_BROWSER) {
            this.clickTask.controller.startActivity(this.intent);
        } else if (clickBehavior == Ad.RedirectMode.REDIRECT_IN_WEBVIEW) {
            ;
        } else if (clickBehavior == Ad.RedirectMode.BEACON) {
            this.clickTask.controller.sendRedirectBeacon(this.clickTask.position);
        } else if (clickBehavior == Ad.RedirectMode.REDIRECT_TO_APP) {
            // Without a click URL, app mode behaves like browser mode; with one, the redirect
            // beacon is sent first.
            String appUrl = this.clickTask.adInfo.ad.source.clickUrl;
            if (appUrl == null) {
                this.clickTask.controller.startActivity(this.intent);
            } else {
                this.clickTask.controller.sendRedirectBeacon(this.clickTask.position);

                try {
                    Intent e = Intent.parseUri(appUrl, 1);
                    // The parsed intent is narrowed to browsable activities, loses any explicit
                    // component and selector, and has its URI-grant flags cleared before it is
                    // started.
                    e.addCategory(Intent.CATEGORY_BROWSABLE);
                    e.setComponent(null);
                    // setSelector exists only from API level 15, so older devices skip that step.
                    if (Build.VERSION.SDK_INT >= 15) {
                        e.setSelector(null);
                    }
                    e.setFlags(e.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    this.clickTask.controller.context.startActivity(e);
                } catch (Throwable e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("failed to open appUrl: ").append(appUrl).append(", fallback to redirect in browser...");
                    this.clickTask.controller.startActivity(this.intent);
                }
            }
        }

        // Runs after every mode, including modes with no action here, as long as a listener
        // exists.
        if (this.clickTask.dispatcher != null && this.clickTask.notifyOnFinish) {
            this.clickTask.dispatcher.notifyClick();
        }
    }
}
