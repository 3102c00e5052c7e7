/*
 * Runs once the player has prepared. It records the duration, then through seekAndRun marks both
 * states prepared, starts the position ticker and runs the optional follow-up action handed down
 * from prepareSurface or the error retry.
 */
package com.elvovia.ad;

final class PreparedListener implements MoviePlayer.OnPreparedListener {
    final VideoAdView playback;
    final Runnable runnable;

    PreparedListener(VideoAdView playback, Runnable runnable) {
        this.playback = playback;
        this.runnable = runnable;
    }

    @Override
    public final void onPrepared(MoviePlayer mp) {
        try {

            // get the movie duration
            playback.duration = mp.getDuration();
            // While playerState is still PREPARING, isPlayable is false, so seekAndRun runs this
            // action at once instead of seeking first.
            playback.seekAndRun(new Runnable() {
                @Override
                public final void run() {
                    playback.playerState = VideoAdView.STATE_PREPARED;
                    playback.targetState = VideoAdView.STATE_PREPARED;
                    playback.sessionToken.get();
                    VideoAdView.schedulePositionUpdate(playback);
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });

        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }
}
