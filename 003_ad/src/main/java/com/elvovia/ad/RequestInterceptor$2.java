package com.elvovia.ad;

import android.content.Intent;
import android.os.Build;

import com.elvovia.ad.Ad.RedirectMode;

/**
 * Runs on the main thread after a REDIRECT beacon and acts on the ad's click behavior. intent
 * opens the built beacon URL in a new task.
 */
final class RequestInterceptor$2 extends Action {

    final WebViewBridge.RequestInterceptor interceptor;
    final ResourceSession session;
    final Intent intent;
    final FiveAdFormat format;
    final RequestId requestId;
    final String slotId;
    final long timestamp;
    final boolean flag;
    final int playTime;

    RequestInterceptor$2(WebViewBridge.RequestInterceptor requestInterceptor, ResourceSession session, Intent intent, FiveAdFormat format, RequestId requestId, String slotId, long timestamp, boolean flag, int playTime) {
        interceptor = requestInterceptor;
        this.session = session;
        this.intent = intent;
        this.format = format;
        this.requestId = requestId;
        this.slotId = slotId;
        this.timestamp = timestamp;
        this.flag = flag;
        this.playTime = playTime;
    }

    @Override
    final void execute() {
        RedirectMode clickBehavior = session.source.redirectMode;
        // The opened URL already carries tp REDIRECT, and no separate report is made here.
        if (clickBehavior == RedirectMode.REDIRECT_IN_BROWSER) {
            interceptor.context.startActivity(intent);
        } else if (clickBehavior == RedirectMode.REDIRECT_IN_WEBVIEW) {
            // nothing is done for this behavior here
        } else if (clickBehavior == RedirectMode.BEACON) {
            // BEACON only reports the redirect event and opens nothing.
            interceptor.adEventHandler.reportImpression(
                    session,
                    format,
                    requestId,
                    slotId,
                    timestamp,
                    flag,
                    playTime,
                    TrackingEventType.REDIRECT,
                    ScreenMode.NORMAL,
                    null
            );
        } else if (clickBehavior == RedirectMode.REDIRECT_TO_APP) {
            String appUrl = session.source.clickUrl;
            // Without an app URL, the browser redirect is used instead.
            if (appUrl == null) {
                interceptor.context.startActivity(intent);
            } else {
                // Reported before the launch is tried, so the event counts even when the app
                // cannot be opened.
                interceptor.adEventHandler.reportImpression(
                        session,
                        format,
                        requestId,
                        slotId,
                        timestamp,
                        flag,
                        playTime,
                        TrackingEventType.REDIRECT,
                        ScreenMode.NORMAL,
                        null
                );
                try {
                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE is added, and the component and selector are cleared. Together
                    // with the removed URI grant flags, this means the parsed intent reaches only
                    // activities that accept browsable links, with no URI permissions. setSelector
                    // exists only from API 15.
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        appIntent.setSelector(null);
                    }
                    appIntent.setFlags(appIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    interceptor.context.startActivity(appIntent);
                } catch (Throwable e) {
                    // fall back to the redirect in the browser
                    interceptor.context.startActivity(intent);
                }
            }
        }
    }
}
