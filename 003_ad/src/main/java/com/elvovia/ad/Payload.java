/*
 * Carries one response's key, status code, MIME type and either a byte body or a text body. Every
 * constructor except the key-only one marks it complete. getText prefers text, then decodes bytes
 * as UTF-8, else null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class Payload {
    private String key;
    int statusCode;
    private String mimeType;
    String text;
    byte[] data;
    boolean complete;

    private Payload(String key, int statusCode, String mimeType, byte[] data, String text) {
        this.key = key;
        this.complete = true;
        this.statusCode = statusCode;
        this.mimeType = mimeType;
        this.text = text;
        this.data = data;
    }

    Payload(String key, int statusCode, String mimeType, byte[] data) {
        this(key, statusCode, mimeType, data, null);
    }

    Payload(String key, int statusCode, String mimeType, String text) {
        this(key, statusCode, mimeType, null, text);
    }

    Payload(String key, int statusCode) {
        this(key, statusCode, null, null, null);
    }

    /**
     * Key-only form leaves complete false, statusCode 0 and both bodies null.
     */
    Payload(String key) {
        this.key = key;
        this.complete = false;
    }

    @Nullable
    final String getText() {
        if (text != null) {
            return text;
        }
        if (data != null) {
            // Bytes are decoded only when no text was set, and a new String is built on each call.
            return new String(data, Charsets.UTF8);
        }
        return null;
    }
}
