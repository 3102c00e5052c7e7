package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Polls the WebView's viewability every 200 ms on mainHandler and always reschedules itself. Only
 * removing this instance from the handler stops it.
 */
final class WebViewBridge$1 extends Action {

    private boolean wasViewable = false;
    final WebView webView;
    final WebViewBridge owner;

    WebViewBridge$1(WebViewBridge webViewBridge, WebView webView) {
        owner = webViewBridge;
        this.webView = webView;
    }

    @Override
    final void execute() {
        Context context = webView.getContext();
        boolean visibleEnough = context != null && ViewUtils.isVisible(context, webView);
        boolean needsCountingViewability;
        ViewParent _parent = webView.getParent();
        if (_parent != null && _parent instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) _parent;
            // The threshold is half the parent's area in pixels. For example, a 1080x1920 parent
            // needs 1036800 visible pixels.
            needsCountingViewability = ViewUtils.isAreaVisible(webView, owner.visibleRect, parent.getWidth() * parent.getHeight() / 2);
        } else {
            needsCountingViewability = false;
        }
        // Viewable only when both checks pass. A WebView without a ViewGroup parent is never
        // viewable.
        boolean viewable = visibleEnough && needsCountingViewability;
        // tell the page only when the viewability changes
        if (viewable && !wasViewable) {
            webView.loadUrl("javascript:window.five__document_viewable = true;");
        } else if (!viewable && wasViewable) {
            webView.loadUrl("javascript:window.five__document_viewable = false;");
        }
        wasViewable = viewable;
        owner.mainHandler.postDelayed(this, 200);
    }
}
