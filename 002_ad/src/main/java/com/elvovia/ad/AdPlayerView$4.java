package com.elvovia.ad;

final class AdPlayerView$4 implements VideoPlayerView.VolumeListener {

    final AdPlayerView playerView;

    AdPlayerView$4(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Updates the countdown, then plays or pauses by visibility, then passes the position to the
     * session.
     */
    @Override
    public final void onVolumeChanged() {
        int pos = playerView.getPosition();

        try {
            // More than 5000 ms left shows nothing. Otherwise it shows whole seconds plus one:
            // 4200 ms shows 5 and 800 ms shows 1.
            int remainingTime = playerView.duration - pos;
            if (playerView.countdownText != null) {
                if (remainingTime > 5000) {
                    playerView.countdownText.setText("");
                } else {
                    // floor + 1 so that the countdown shows the started second
                    int remainingTimeS = (remainingTime / 1000) + 1;
                    playerView.countdownText.setText(String.valueOf(remainingTimeS));
                }
            }
        } catch (IllegalStateException e) {
            // just swallow the exception since it doesn't affect the logic below
        }

        boolean hasPlayed;
        boolean hasPaused;

        synchronized (playerView.stateLock) {
            // Resumes only when visible, idle, not completed, not paused by the user and with the
            // running flag off. Leaving visibility pauses regardless of the flags.
            if (playerView.isWindowVisible() && playerView.isMostlyVisible() && !playerView.isPlaying() && !playerView.isCompleted() && !playerView.paused && !playerView.running) {
                // visible again: resume playback
                hasPlayed = true;
                hasPaused = false;
            } else if ((!playerView.isWindowVisible() || !playerView.isMostlyVisible()) && playerView.isPlaying()) {
                // no longer visible: pause playback
                hasPlayed = false;
                hasPaused = true;
            } else {
                hasPlayed = false;
                hasPaused = false;
            }
        }
        // Acted on outside the lock.
        if (hasPlayed) {
            playerView.play();
        } else if (hasPaused) {
            playerView.pause();
        }
        // Reached even when the countdown update threw.
        playerView.session.onUpdate2(pos);
    }
}
