/*
 * Runs when asynchronous preparation finishes: records the duration, moves the view to the
 * prepared state, applies any pending seek, starts the progress poller and then runs the optional
 * callback given to prepareMediaPlayer.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoPlayerView playerView;
    final Runnable runnable;

    PreparedListener(VideoPlayerView playerView, Runnable runnable) {
        this.playerView = playerView;
        this.runnable = runnable;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        playerView.duration = mediaPlayer.getDuration();
        playerView.playerState = 2;
        playerView.targetState = 2;

        playerView.applySeek();

        playerView.dataRef.get();
        playerView.startProgressPoller();

        if (runnable != null) {
            runnable.run();
        }
    }
}
