/*
 * Holds one UTF-8 Charset so callers need not look it up by name.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

final class Charsets {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
