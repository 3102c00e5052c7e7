package com.elvovia.ad;

final class AdPlayerView$5 implements VideoPlayerView.ClickListener {

    final AdPlayerView playerView;

    AdPlayerView$5(AdPlayerView p) {
        playerView = p;
    }

    /**
     * The action comes from the countdown info of the layout that matches the ad format. No
     * campaign, no matching layout or an unlisted format ignores the click.
     */
    @Override
    public final void onClick2() {
        String tag = AdPlayerView.TAG;
        AdData.AdContent adContent = playerView.session.getCurrentCampaign();
        if (adContent == null) {
            return;
        }
        int pos = playerView.getPosition();
        AdData.AdContent.CountdownInfo countdownInfo;
        switch (playerView.sizedAd.adFormat) {
            case INTERSTITIAL_LANDSCAPE:
                if (adContent.landscapeLayout == null) {
                    return;
                }
                countdownInfo = adContent.landscapeLayout.countdownInfo;
                break;
            case INTERSTITIAL_PORTRAIT:
                if (adContent.portraitLayout == null) {
                    return;
                }
                countdownInfo = adContent.portraitLayout.countdownInfo;
                break;
            case IN_FEED:
                if (adContent.inFeedLayout == null) {
                    return;
                }
                countdownInfo = adContent.inFeedLayout.countdownInfo;
                break;
            case BOUNCE:
                if (adContent.bounceLayout == null) {
                    return;
                }
                countdownInfo = adContent.bounceLayout.countdownInfo;
                break;
            case W320_H180:
                if (adContent.w320h180Layout == null) {
                    return;
                }
                countdownInfo = adContent.w320h180Layout.countdownInfo;
                break;
            case W300_H250:
                if (adContent.w300h250Layout == null) {
                    return;
                }
                countdownInfo = adContent.w300h250Layout.countdownInfo;
                break;
            // Custom layouts never use countdown info; the click ends in this case either way.
            case CUSTOM_LAYOUT:
                if (!playerView.session.isFullScreen()) {
                    return;
                }
                playerView.session.enterFullScreen(pos, null);
                return;
            default:
                return;
        }
        // Clicks before thresholdMs do nothing. With a 3000 threshold, a click at 2500 ms is
        // ignored.
        if (countdownInfo == null || pos < countdownInfo.thresholdMs) {
            return;
        }
        boolean hasPlayed;
        boolean hasPaused;
        switch (countdownInfo.action) {
            case NONE:
                break;
            case REDIRECT:
                playerView.session.onRedirect(pos);
                break;
            case TOGGLE_SOUND:
                // Flips whatever the session currently has.
                playerView.session.setSoundEnabled(!playerView.session.soundEnabled.get());
                break;
            case PAUSE_RESUME:
                hasPlayed = false;
                hasPaused = false;
                synchronized (playerView.stateLock) {
                    // Before the start or after completion there is nothing to toggle.
                    if (!playerView.hasStarted() || playerView.isCompleted()) {
                        return;
                    }
                    // toggle only while the paused flag matches the player state
                    if (playerView.paused == playerView.isPlaying()) {
                        break;
                    }
                    // Pausing a playing video sets paused, which stops visibility updates from
                    // resuming it. Resuming clears it again.
                    playerView.paused = !playerView.paused;
                    if (playerView.isPlaying()) {
                        hasPaused = true;
                    } else {
                        hasPlayed = true;
                    }
                }
                // Acted on outside the lock.
                if (hasPlayed) {
                    playerView.play();
                } else if (hasPaused) {
                    playerView.pause();
                }
                break;
            // Not handled by this listener.
            case PLAY_IN_FULLSCREEN:
                return;
        }
    }
}
