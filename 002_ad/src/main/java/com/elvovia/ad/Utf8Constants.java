/*
 * Keeps one UTF-8 Charset so that callers need not look it up by name.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

/**
 * Utf-8 の定数保持
 */
final class Utf8Constants {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
