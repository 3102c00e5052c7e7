/*
 * Creates a Reporter for a tag; Mp4Demuxer passes its class name.
 */
package com.elvovia.ad;

interface ReporterFactory {
    public Reporter createReporter(String tag);
}
