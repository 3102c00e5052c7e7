/*
 * Seek-complete listener with an empty body; seekAndRun relies on the Action it passes to seekTo
 * instead.
 */
package com.elvovia.ad;

final class SeekListener implements MoviePlayer.OnSeekCompleteListener {
    final VideoAdView playback;

    SeekListener(VideoAdView playback) {
        this.playback = playback;
    }

    @Override
    public final void onSeekComplete(MoviePlayer mp) {
    }
}
