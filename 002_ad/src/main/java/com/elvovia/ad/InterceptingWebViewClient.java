/*
 * WebViewClient that first offers each URL-based resource request to the given interceptor. When
 * the interceptor returns null, it falls back to default WebViewClient handling, so only the URLs
 * the interceptor claims get synthesized responses.
 */
package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class InterceptingWebViewClient extends WebViewClient {
    final AdWebViewHelper helper;
    final WebViewRequestInterceptor interceptor;

    InterceptingWebViewClient(final AdWebViewHelper helper,
                              final WebViewRequestInterceptor interceptor) {
        this.helper = helper;
        this.interceptor = interceptor;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse res = interceptor.shouldInterceptRequest(view, url);
        if (res != null) {
            return res;
        }
        return super.shouldInterceptRequest(view, url);
    }
}
