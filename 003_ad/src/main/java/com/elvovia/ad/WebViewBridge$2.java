package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tries the interceptor first. It falls back to default loading when the interceptor returns null
 * or throws. Throwables are reported and never reach the WebView.
 */
final class WebViewBridge$2 extends WebViewClient {

    final WebViewRequestInterceptor interceptor;
    final WebViewBridge bridge;

    WebViewBridge$2(WebViewBridge webViewBridge, WebViewRequestInterceptor interceptor) {
        bridge = webViewBridge;
        this.interceptor = interceptor;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            WebResourceResponse response = interceptor.shouldInterceptRequest(view, url);
            if (response != null) {
                return response;
            }
            return super.shouldInterceptRequest(view, url);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            return super.shouldInterceptRequest(view, url);
        }
    }
}
