/*
 * Posted to the extractor thread to seek the held extractor to seekTime, leaving completion
 * reports to the extractor through loadCallback; nothing happens when no extractor is held.
 */
package com.elvovia.ad;

final class SeekWithCallback implements Callback<AdHolder> {
    final MediaExtractorThread extractorThread;
    final LoadCallback loadCallback;
    final long seekTime;
    SeekWithCallback(MediaExtractorThread extractorThread, LoadCallback loadCallback, long seekTime) {
        this.extractorThread = extractorThread;
        this.loadCallback = loadCallback;
        this.seekTime = seekTime;
    }

    @Override
    public final void call(AdHolder adHolder) {
        if (adHolder.ad != null) {
            adHolder.ad.seekWithCallback(seekTime, loadCallback);
        }
    }
}
