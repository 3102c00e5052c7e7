/*
 * Seeks the held extractor to seekTime, then starts it and runs the runnable once the seek has
 * finished.
 */
package com.elvovia.ad;

final class SeekCallback implements Callback<AdHolder> {
    final MediaExtractorThread extractorThread;
    final long seekTime;
    final Runnable runnable;
    final MediaExtractorThread.ExtractorAction action;
    SeekCallback(MediaExtractorThread extractorThread, long seekTime, Runnable runnable, MediaExtractorThread.ExtractorAction action) {
        this.extractorThread = extractorThread;
        this.seekTime = seekTime;
        this.runnable = runnable;
        this.action = action;
    }

    @Override
    public final void call(AdHolder adHolder) {
        // With no extractor held, nothing happens and the runnable never runs.
        if (adHolder.ad != null) {
            adHolder.ad.seekTo(seekTime);
            final Callback<AdHolder> seekDone = new Callback<AdHolder>() {
                @Override
                public final void call(AdHolder adHolder) {
                    // Rechecked because the deferred path may run after a release has cleared the
                    // holder, in which case the runnable is skipped.
                    if (adHolder.ad != null) {
                        adHolder.ad.start();
                        runnable.run();
                    }
                }
            };
            // already at the requested position: start right away
            if (adHolder.ad.getSampleTime() == seekTime) {
                seekDone.call(adHolder);
            } else {
                // Otherwise, completion is handed to the ExtractorAction, which decides when
                // seekDone runs.
                action.withExtractor(seekDone);
            }
        }
    }
}
