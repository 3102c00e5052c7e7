/*
 * Posted to the extractor thread to read the next sample's data into the callback, with errors
 * going to the thread's listener; it does nothing when no extractor is held.
 */
package com.elvovia.ad;

final class ReadCallback implements Callback<AdHolder> {
    final MediaExtractorThread extractorThread;
    final SampleCallback sampleCallback;
    ReadCallback(MediaExtractorThread extractorThread, SampleCallback sampleCallback) {
        this.extractorThread = extractorThread;
        this.sampleCallback = sampleCallback;
    }

    @Override
    public final void call(AdHolder adHolder) {
        if (adHolder.ad != null) {
            adHolder.ad.readSampleData(sampleCallback, extractorThread.sampleType);
        }
    }
}
