package com.elvovia.ad;

import android.view.ViewGroup;

/**
 * Recreates the overlays and reports that playback resumed.
 */
final class AdPlayerView$3 implements VideoPlayerView.StartListener {

    final AdPlayerView playerView;

    AdPlayerView$3(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Both overlays are removed and nulled first, so each start rebuilds every overlay whose slot
     * is not NONE. Only then is the resume reported.
     */
    @Override
    public final void onStart() {
        ViewUtils.removeFromParent(playerView.topOverlay);
        playerView.topOverlay = null;
        ViewUtils.removeFromParent(playerView.countdownText);
        playerView.countdownText = null;
        {
            // Fresh counters on every call, so orders restart at 0.
            int[] orderInSlot = new int[] { 0, 0, 0, 0, 0 };
            AdData.AdContent adContent = playerView.session.getCurrentCampaign();
            if (adContent != null && adContent.overlayInfo != null) {
                AdData.AdContent.OverlayInfo overlayInfo = adContent.overlayInfo;
                AdData.AdContent.LayoutSlot primarySlot = overlayInfo.primarySlot;
                AdData.AdContent.LayoutSlot secondarySlot = overlayInfo.secondarySlot;
                int minSide = ViewUtils.getMinSide(playerView.sizedAd.movieUnitAreaPx.width, playerView.sizedAd.movieUnitAreaPx.height);
                int playerWidth = playerView.sizedAd.movieSizePx.width;
                int playerHeight = playerView.sizedAd.movieSizePx.height;
                if (primarySlot != AdData.AdContent.LayoutSlot.NONE &&
                        (playerView.topOverlay == null || playerView.topOverlay.getParent() == null)) {
                    playerView.topOverlay = ViewUtils.createImageView(playerView.context);
                    ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(primarySlot,
                            minSide, orderInSlot[primarySlot.index]++, playerWidth, playerHeight);
                    playerView.addView(playerView.topOverlay, lp);
                }
                if (secondarySlot != AdData.AdContent.LayoutSlot.NONE &&
                        (playerView.countdownText == null || playerView.countdownText.getParent() == null)) {
                    playerView.countdownText = ViewUtils.createTextView(playerView.context, playerWidth, playerHeight);
                    ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(secondarySlot,
                            minSide, orderInSlot[secondarySlot.index]++, playerWidth, playerHeight);
                    playerView.addView(playerView.countdownText, lp);
                }
            }
        }
        AdSession session = playerView.session;
        int backgroundPos = playerView.getPosition();
        // Without a current ad it reports INTERNAL_ERROR and skips RESUME; the overlays are
        // already rebuilt by then.
        SizedAd currentAd = session.sizedAdRef.get();
        if (currentAd == null) {
            session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(backgroundPos),
                    AdSession.TAG + ": sizedAd is null on onResume()");
            return;
        }
        session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                session.soundEnabled.get(), backgroundPos, AdEventType.RESUME, session.getPlayerState(), null);
        session.fireTrackingEvent(AdData.TrackingEvent.RESUME);
        // Viewability sees the resume as PLAYING at the current position.
        session.trackViewabilityEvent(ViewabilityTracker.EventType.AD_EVT_PLAYING, backgroundPos);
        AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
        if (dispatcher != null) {
            dispatcher.handler.post(new AdListenerDispatcher$10(dispatcher));
        }
    }
}
