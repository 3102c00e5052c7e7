/*
 * Handles player errors. An error whose what is -38 and extra is 0 gets the player released and
 * rebuilt on the same surface while retryCount lasts. Any other error, or one that finds the
 * retries used up, sets both states to error and tells the error callback. Every path returns
 * true, so the error always counts as handled.
 */
package com.elvovia.ad;

final class PlayerErrorListener implements MoviePlayer.OnErrorListener {
    final VideoAdView playback;

    PlayerErrorListener(VideoAdView playback) {
        this.playback = playback;
    }

    @Override
    public final boolean onError(MoviePlayer mp, ChainedException error) {

        try {

            error.toString();
            if (error instanceof MediaPlayerError &&
                    ((MediaPlayerError) error).what == -38
                    && ((MediaPlayerError) error).extra == 0) {
                // release the player and retry a limited number of times
                boolean retry = false;
                mp.release();
                synchronized (playback.lock) {
                    // Post-decrement: starting from 3, rebuilds happen at 3, 2 and 1, and the
                    // fourth such error sees 0 and falls through to the error state.
                    // PositionTicker puts the count back to 3 while playing.
                    retry = (playback.retryCount-- > 0);
                }
                if (retry) {
                    // Null means no follow-up action runs after the new player prepares.
                    VideoAdView.createPlayer(playback, null);
                    return true;
                }
            }

            synchronized (playback.lock) {
                playback.playerState = VideoAdView.STATE_ERROR;
                playback.targetState = VideoAdView.STATE_ERROR;
            }

            final VideoAdView.ErrorCallback l = playback.errorListener.get();
            if (l != null) {
                l.onError(error);
            }

            return true;
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
            return true;
        }
    }
}
