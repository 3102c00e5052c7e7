/*
 * Handles MediaPlayer errors for a VideoPlayerView: for what -38 with extra 0 it resets the player
 * and prepares a new one while prepareRetries lasts; otherwise it sets both states to error (-1)
 * and notifies the error listener.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    final VideoPlayerView playerView;

    MediaErrorListener(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String.format("onError: what=%d, extra=%d", what, extra);

        boolean shouldRetry = false;

        if (what == -38 && extra == 0) {
            mediaPlayer.setSurface(null);
            mediaPlayer.reset();

            synchronized (playerView.lock) {
                // Post-decrement test: a count of 3 allows a retry and leaves 2, while a count of
                // 0 allows none.
                shouldRetry = playerView.prepareRetries-- > 0;
            }

            if (shouldRetry) {
                playerView.prepareMediaPlayer(null);
                return true;
            }
        }

        synchronized (playerView.lock) {
            playerView.playerState = -1;
            playerView.targetState = -1;
        }

        VideoPlayerView.ErrorListener errorListener = playerView.errorListenerRef.get();
        if (errorListener != null) {
            errorListener.onError(what, extra);
        }

        return true;
    }
}
