/*
 * Stops and clears the holder's extractor, so callbacks posted later find none and do nothing,
 * then runs the runnable even when no extractor was held.
 */
package com.elvovia.ad;

final class ReleaseCallback implements Callback<AdHolder> {
    final MediaExtractorThread extractorThread;
    final Runnable runnable;

    ReleaseCallback(MediaExtractorThread extractorThread, Runnable runnable) {
        this.extractorThread = extractorThread;
        this.runnable = runnable;
    }

    @Override
    public final void call(AdHolder adHolder) {
        if (adHolder.ad != null) {
            adHolder.ad.stop();
            adHolder.ad = null;
        }
        runnable.run();
    }
}
