/*
 * Checks on the main thread whether an ad WebView is viewable and tells its page through a window
 * flag. Each run combines a visibility check with a test that at least half of the parent's area
 * is showing. It sets window.five__document_viewable only when the result differs from the
 * previous run. It then reposts itself 200 ms later with no stop condition of its own.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

final class ViewabilityPoller implements Runnable {
    final AdWebViewHelper helper;
    final WebView webView;
    private boolean wasViewable;

    ViewabilityPoller(AdWebViewHelper helper, WebView webView) {
        this.helper = helper;
        this.webView = webView;
        this.wasViewable = false;
    }

    @Override
    public void run() {
        // The view only counts as visible when it still has a Context.
        boolean isVisible = false;
        Context context = webView.getContext();
        if (context != null) {
            isVisible = ViewUtils.isVisible(context, webView);
        }

        // At least half of the parent's area has to be visible.
        boolean isInHalfViewport = false;
        ViewParent vp = webView.getParent();
        if (vp != null && vp instanceof ViewGroup) {
            final ViewGroup screen = (ViewGroup) vp;
            // For example, a 1080x1920 parent gives 1036800 pixels as the threshold for the
            // WebView's visible area.
            final int halfAreaOfScreen = screen.getWidth() * screen.getHeight() / 2;
            if (ViewUtils.isAreaVisible(webView, helper.viewBounds, halfAreaOfScreen)) {
                isInHalfViewport = true;
            }
        }

        final boolean isViewable = isVisible && isInHalfViewport;
        // Script runs only on transitions, so a page that stays visible is not sent the same flag
        // every 200 ms.
        if (isViewable && !wasViewable) {
            webView.loadUrl("javascript:window.five__document_viewable = true;");
        } else if (!isViewable && wasViewable) {
            webView.loadUrl("javascript:window.five__document_viewable = false;");
        }
        wasViewable = isViewable;

        helper.handler.postDelayed(this, 200);
    }
}
