/*
 * Handles the end of playback: holding the view's lock, it marks both states completed (5), leaves
 * the last frame as a thumbnail and releases the player, then notifies the completion listener.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayerView playerView;

    MediaCompletionListener(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (playerView.lock) {
            playerView.playerState = 5;
            playerView.targetState = 5;
            playerView.completed = true;
            playerView.showThumbnail();
            playerView.releaseResources();
        }

        // The completion listener runs after the lock is released.
        VideoPlayerView.CompletionListener listener = playerView.completionListenerRef.get();
        if (listener != null) {
            listener.onComplete();
        }
    }
}
