/*
 * Periodic progress task for VideoPlayerView, run on its main-thread handler. Each run clears the
 * scheduled flag, refills both retry budgets while media plays, stores the current position,
 * notifies the volume listener, and reposts itself after 200 ms while shouldPoll allows.
 */
package com.elvovia.ad;

final class ProgressPoller implements Runnable {
    final VideoPlayerView playerView;

    ProgressPoller(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void run() {
        boolean continuePolling = false;

        boolean shouldReset;
        synchronized (playerView.lock) {
            playerView.progressScheduled = false;
            shouldReset = playerView.isMediaPlaying();
        }

        if (shouldReset) {
            synchronized (playerView.lock) {
                playerView.prepareRetries = 3;
                playerView.errorRetries = 3;
            }
        }

        int position = playerView.getPosition();
        // Positions of zero or less are not stored, so the saved resume point survives.
        if (position > 0) {
            playerView.seekPosition = position;
        }

        VideoPlayerView.VolumeListener volumeListener = playerView.volumeListenerRef.get();
        if (volumeListener != null) {
            volumeListener.onVolumeChanged();
        }

        synchronized (playerView.lock) {
            // Without a texture view, shouldPoll spends errorRetries, so polling ends once that
            // budget is used up.
            if (playerView.shouldPoll()) {
                continuePolling = true;
            }

            if (continuePolling && !playerView.progressScheduled) {
                playerView.progressScheduled = true;
                playerView.mainHandler.postDelayed(this, 200);
            }
        }
    }
}
