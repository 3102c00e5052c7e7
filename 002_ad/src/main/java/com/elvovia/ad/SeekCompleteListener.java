/*
 * Receives seek-complete events from the view's MediaPlayer; it only enters and leaves the view's
 * lock, changing no state.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final VideoPlayerView playerView;

    SeekCompleteListener(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        synchronized (playerView.lock) {
        }
    }
}
