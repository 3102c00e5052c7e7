/*
 * Reacts to the end of playback: under the view's lock it marks both states completed, sets
 * stopped, freezes the last frame and releases the player and surface. It then notifies the
 * completion callback outside the lock.
 */
package com.elvovia.ad;

final class CompletionListener implements MoviePlayer.OnCompletionListener {
    final VideoAdView playback;

    CompletionListener(VideoAdView playback) {
        this.playback = playback;
    }

    @Override
    public final void onCompletion(MoviePlayer mp) {
        try {

            synchronized (playback.lock) {
                playback.playerState = VideoAdView.STATE_COMPLETED;
                playback.targetState = VideoAdView.STATE_COMPLETED;

                playback.stopped = true;
                // The snapshot must be taken before releaseResources, which clears textureView and
                // leaves getBitmap with no view to read.
                playback.showSnapshot();
                playback.releaseResources();
            }

            final VideoAdView.CompletionCallback l = playback.completionListener.get();
            if (l != null) {
                l.onCompletion(playback);
            }

        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }
}
