/*
 * Looper thread built around one AdHolder, which each posted Callback<AdHolder> receives when it
 * runs. It exposes its error listener and source factory to the posted helpers, such as
 * ExtractorSetup, ReadCallback and SeekCallback.
 */
package com.elvovia.ad;

import android.media.MediaFormat;

class MediaExtractorThread extends LooperThread<AdHolder> {
    final ErrorListener sampleType;
    final AdCacheStore sourceFactory;

    static final String TAG = MediaExtractorThread.class.getName();

    MediaExtractorThread(Thread.UncaughtExceptionHandler errorHandler, AdCacheStore sourceFactory, ErrorListener sampleType) {
        super("com.elvovia.ad.MediaCodecExtractor", new AdHolder(), errorHandler);
        this.sourceFactory = sourceFactory;
        this.sampleType = sampleType;
    }

    interface FormatCallback {
        void onFormatDetected(int trackIndex, MediaFormat videoFormat, MediaFormat audioFormat);
    }

    interface ExtractorAction {
        void withExtractor(Callback<AdHolder> action);
    }

    /**
     * Queues the read instead of running it now; if no extractor is set when the callback runs,
     * nothing happens.
     */
    final void readSample(final SampleCallback sampleCallback) {
        post(new Callback<AdHolder>() {
            @Override
            public final void call(AdHolder adHolder) {
                if (adHolder.ad != null) {
                    adHolder.ad.readSample(sampleCallback, sampleType);
                }
            }
        });
    }
}
