package com.elvovia.ad;

/**
 * Reports a pause of the video.
 */
final class AdPlayerView$2 implements VideoPlayerView.PauseListener {

    final AdPlayerView playerView;

    AdPlayerView$2(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Reports the pause at the current position to the event reporter, tracking, viewability and
     * the listener. Without a current ad it reports INTERNAL_ERROR with that position and does
     * nothing else.
     */
    @Override
    public final void onPause2() {
        AdSession session = playerView.session;
        int backgroundPos = playerView.getPosition();
        SizedAd currentAd = session.sizedAdRef.get();
        if (currentAd == null) {
            session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(backgroundPos),
                    AdSession.TAG + ": sizedAd is null on onPause()");
            return;
        }
        // Reuses the impression timestamp recorded at the first start.
        session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                session.soundEnabled.get(), backgroundPos, AdEventType.PAUSE, session.getPlayerState(), null);
        session.fireTrackingEvent(AdData.TrackingEvent.PAUSE);
        session.trackViewabilityEvent(ViewabilityTracker.EventType.AD_EVT_PAUSED, backgroundPos);
        AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
        if (dispatcher != null) {
            dispatcher.handler.post(new AdListenerDispatcher$9(dispatcher));
        }
    }
}
