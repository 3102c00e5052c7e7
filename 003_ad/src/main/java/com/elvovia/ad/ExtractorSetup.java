/*
 * Replaces the extractor in the shared AdHolder with a new Mp4DemuxerApi16 that reads the given
 * cache entry through a FileChunkReader. Once the demuxer is ready, it reports the track index and
 * the formats. The readiness action posts a second callback onto the extractor thread, and that
 * callback reads the formats only if an extractor is still held.
 */
package com.elvovia.ad;

import android.media.MediaFormat;

final class ExtractorSetup implements Callback<AdHolder> {
    final MediaExtractorThread extractorThread;
    final CacheEntry cacheEntry;
    final MediaExtractorThread.FormatCallback formatCallback;
    ExtractorSetup(MediaExtractorThread extractorThread, CacheEntry cacheEntry, MediaExtractorThread.FormatCallback formatCallback) {
        this.extractorThread = extractorThread;
        this.cacheEntry = cacheEntry;
        this.formatCallback = formatCallback;
    }

    @Override
    public final void call(AdHolder adHolder) {
        // A null entry returns before anything changes, so any current extractor keeps running.
        if (cacheEntry == null) {
            return;
        }
        if (adHolder.ad != null) {
            // The previous extractor is stopped before the holder points at the new one.
            adHolder.ad.stop();
        }
        adHolder.ad = new Mp4DemuxerApi16(new FileChunkReader(extractorThread.sourceFactory, cacheEntry));
        adHolder.ad.runWhenReady(new Action() {
            @Override
            final void execute() {
                extractorThread.post(new Callback<AdHolder>() {
                    @Override
                    public final void call(AdHolder adHolder) {
                        // Rechecked because a release posted between readiness and this callback
                        // may have cleared the holder.
                        if (adHolder.ad != null) {
                            final int index = adHolder.ad.getTrackIndex();
                            final MediaFormat outputFormat = adHolder.ad.getOutputFormat();
                            final MediaFormat inputFormat = adHolder.ad.getInputFormat();
                            // The output format is passed as the second argument (videoFormat) and
                            // the input format as the third (audioFormat).
                            formatCallback.onFormatDetected(index, outputFormat, inputFormat);
                        }
                    }
                });
            }
        }, extractorThread.sampleType);
    }
}
