/*
 * Tracks buffering stalls reported by the player. A stall sets stalled and shows the loading
 * spinner; resuming clears the flag and hides the spinner. startPlayback hides it as well on each
 * start.
 */
package com.elvovia.ad;

import android.view.View;

final class StallListener implements MoviePlayer.OnMovieStallListener {
    final VideoAdView playback;

    StallListener(VideoAdView playback) {
        this.playback = playback;
    }

    @Override
    public final void onMovieStall(MoviePlayer player) {
        playback.stalled = true;
        playback.loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onMovieStallResume(MoviePlayer player) {
        playback.stalled = false;
        playback.loadingSpinner.setVisibility(View.GONE);
    }
}
