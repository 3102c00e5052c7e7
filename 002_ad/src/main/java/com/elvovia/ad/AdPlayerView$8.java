package com.elvovia.ad;

final class AdPlayerView$8 implements VideoPlayerView.ResumeListener {

    final AdPlayerView playerView;

    AdPlayerView$8(AdPlayerView p) {
        playerView = p;
    }

    @Override
    public final void onResume() {
        AdSession session = playerView.session;
        int pos = playerView.getPosition();
        SizedAd currentAd = session.getSizedAd();
        // Every resume resets the counter. RECOVERED is reported only when an attempt had been
        // made and an ad exists.
        if (session.recoveryAttempts.getAndSet(0) > 0 && currentAd != null) {
            session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                    session.soundEnabled.get(), pos, AdEventType.RECOVERED, session.getPlayerState(), null);
            AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new AdListenerDispatcher$4(dispatcher));
            }
        }
    }
}
