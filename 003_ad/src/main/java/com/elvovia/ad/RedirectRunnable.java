/*
 * Runs on the main thread after ClickRedirectTask has built the click URL, and acts on the ad's
 * redirectMode: open the beacon intent in a browser, do nothing for in-webview, only send a
 * REDIRECT beacon, or open the ad's app URL. After any mode completes, the click listener is
 * notified when notifyOnFinish is set.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.os.Build;

final class RedirectRunnable extends Action {
    final ClickRedirectTask clickTask;
    final Intent intent;
    final String url;

    RedirectRunnable(ClickRedirectTask clickTask, Intent intent, String url) {
        this.clickTask = clickTask;
        this.intent = intent;
        this.url = url;
    }

    @Override
    final void execute() {
        final Ad.RedirectMode behavior = clickTask.layout.ad.source.redirectMode;
        if (behavior == Ad.RedirectMode.REDIRECT_IN_BROWSER) {
            clickTask.controller.activity.startActivity(intent);
        } else if (behavior == Ad.RedirectMode.REDIRECT_IN_WEBVIEW) {
            // no action for in-webview redirects
        } else if (behavior == Ad.RedirectMode.BEACON) {
            clickTask.controller.sendRedirectBeacon(clickTask.position);
        } else if (behavior == Ad.RedirectMode.REDIRECT_TO_APP) {
            String appUrl = clickTask.layout.ad.source.clickUrl;
            // Without an app URL, the beacon intent opens in the browser as in
            // REDIRECT_IN_BROWSER.
            if (appUrl == null) {
                clickTask.controller.activity.startActivity(intent);
            } else {
                clickTask.controller.sendRedirectBeacon(clickTask.position);
                try {
                    // The parsed intent loses its explicit component, its selector and its URI
                    // grant flags, so it is resolved only by its own action, data and the
                    // BROWSABLE category.
                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        appIntent.setSelector(null);
                    }
                    appIntent.setFlags(appIntent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    clickTask.controller.activity.startActivity(appIntent);
                } catch (Throwable e) {
                    new StringBuilder("failed to open appUrl: ").append(appUrl)
                            .append(", fallback to redirect in browser...");
                    clickTask.controller.activity.startActivity(intent);
                }
            }
        }

        if (clickTask.listener != null && clickTask.notifyOnFinish) {
            clickTask.listener.notifyClick();
        }
    }
}
