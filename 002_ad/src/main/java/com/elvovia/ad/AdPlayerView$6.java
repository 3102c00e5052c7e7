package com.elvovia.ad;

final class AdPlayerView$6 implements VideoPlayerView.CompletionListener {

    final AdPlayerView playerView;

    AdPlayerView$6(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Drops the overlays, shows at most one replay overlay and then reports the view-through at
     * the final position.
     */
    @Override
    public final void onComplete() {
        ViewUtils.removeFromParent(playerView.topOverlay);
        playerView.topOverlay = null;
        ViewUtils.removeFromParent(playerView.countdownText);
        playerView.countdownText = null;
        {
            AdContainer replayOverlay = null;
            AdData.AdContent adContent = playerView.session.getCurrentCampaign();
            if (adContent != null && adContent.replay != null) {
                AdData.AdContent.ReplayInfo replayInfo = adContent.replay;
                if (replayInfo.mode == AdData.AdContent.ReplayMode.REPLAY_WITH_BEACON ||
                        replayInfo.mode == AdData.AdContent.ReplayMode.REPLAY_WITHOUT_BEACON) {
                    // replay modes show no overlay
                } else {
                    // Only these six formats get an overlay. The replay type picks the view, and a
                    // missing config for that type gives none.
                    switch (playerView.sizedAd.adFormat) {
                        case INTERSTITIAL_PORTRAIT:
                        case INTERSTITIAL_LANDSCAPE:
                        case IN_FEED:
                        case BOUNCE:
                        case W320_H180:
                        case W300_H250:
                            switch (replayInfo.type) {
                                case NONE:
                                    break;
                                case OS_PROMPT:
                                    if (replayInfo.osPromptConfig != null) {
                                        replayOverlay = new InstallDialogView(
                                                playerView.context, playerView.sizedAd, playerView,
                                                playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.osPromptConfig);
                                    }
                                    break;
                                case HTML_PROMPT:
                                    if (replayInfo.htmlPromptConfig != null) {
                                        replayOverlay = new WebAdView(
                                                playerView.context, playerView.sizedAd, playerView,
                                                playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.htmlPromptConfig);
                                    }
                                    break;
                                case LAST_FRAME:
                                    if (replayInfo.lastFrameConfig != null) {
                                        replayOverlay = new NativeAdOverlay(
                                                playerView.context, playerView.sizedAd, playerView,
                                                playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.lastFrameConfig);
                                    }
                                    break;
                            }
                            break;
                        case CUSTOM_LAYOUT:
                            // no overlay for custom layouts
                            break;
                    }
                }
            }
            // Registered on the session first, so it is the session's replay view by the time it
            // starts.
            if (replayOverlay != null) {
                playerView.session.replayAd = replayOverlay;
                replayOverlay.stop();
                replayOverlay.start();
            }
        }
        // Reported whether or not an overlay was shown.
        playerView.session.onViewThrough2(playerView.getPosition());
    }
}
