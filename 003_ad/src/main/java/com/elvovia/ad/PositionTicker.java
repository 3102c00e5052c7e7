/*
 * Main-thread polling task that refreshes the view's saved position, pings the stall callback and
 * reposts itself every 200 ms while hasRetries allows. While the player is playing it restores
 * both retry counters to 3, so retries only count failures since the last healthy tick.
 */
package com.elvovia.ad;

final class PositionTicker extends Action {
    final VideoAdView playback;

    PositionTicker(VideoAdView playback) {
        this.playback = playback;
    }

    @Override
    final void execute() {
        final boolean target;
        synchronized (playback.lock) {
            playback.progressPosting = false;
            target = playback.isPlayingInternal();
        }
        if (target) {
            synchronized (playback.lock) {
                playback.retryCount = 3;
                playback.errorRetries = 3;
            }
        }

        final int total = playback.getCurrentPosition();
        if (total > 0) {
            playback.position = total;
        }
        final VideoAdView.StallCallback l = playback.stallListener.get();
        if (l != null) {
            l.onStall(playback);
        }
        synchronized (playback.lock) {
            // hasRetries spends nothing while a texture view exists; without one each tick uses
            // one errorRetries, so polling stops after three view-less ticks.
            if (playback.hasRetries() && !playback.progressPosting) {
                playback.progressPosting = true;
                playback.mainHandler.postDelayed(this, 200);
            }
        }
    }
}
