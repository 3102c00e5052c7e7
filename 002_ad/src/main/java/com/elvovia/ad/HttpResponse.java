/*
 * Holds one HTTP outcome for a URL. The constructors that take a status mark it valid and store
 * the body as bytes, as a string, or not at all. The URL-only constructor marks it invalid and
 * leaves the status at 0 and both bodies null. toBytes prefers the byte body, otherwise encodes
 * the string body as UTF-8, and otherwise returns null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class HttpResponse {
    boolean valid;
    int statusCode;
    byte[] bodyBytes;
    String body;

    private String url;
    private String contentType;

    private HttpResponse(String url, int statusCode, String contentType, byte[] bodyBytes, String body) {
        this.url = url;
        this.valid = true;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.body = body;
        this.bodyBytes = bodyBytes;
    }

    HttpResponse(String url, int statusCode, String contentType, byte[] bodyBytes) {
        this(url, statusCode, contentType, bodyBytes, null);
    }

    HttpResponse(String url, int statusCode, String contentType, String body) {
        this(url, statusCode, contentType, null, body);
    }

    HttpResponse(String url, int statusCode) {
        this(url, statusCode, null, null, null);
    }

    HttpResponse(String url) {
        this.url = url;
        this.valid = false;
    }

    @Nullable
    public final byte[] toBytes() {
        if (this.bodyBytes != null) {
            return this.bodyBytes;
        }
        if (this.body != null) {
            return this.body.getBytes(Utf8Constants.UTF_8);
        }
        return null;
    }
}
