package com.elvovia.ad;

final class AdPlayerView$7 implements VideoPlayerView.ErrorListener {

    final AdPlayerView playerView;

    AdPlayerView$7(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Errors on content-delivery ads with a live player and ad are retried. Every other error
     * reports INTERNAL_ERROR and closes the session at the player's position, or at 0 without a
     * player.
     */
    @Override
    public final void onError(int errorCode, int extraInfo) {
        AdSession session = playerView.session;
        int pos = playerView.getPosition();
        long now = System.currentTimeMillis();
        AdPlayerView player = session.playerViewRef.get();
        SizedAd currentAd = session.sizedAdRef.get();
        if (player != null && currentAd != null && currentAd.isContentDelivery) {
            if (!session.recovering.compareAndSet(false, true)) {
                // a recovery is already pending
                new StringBuilder("wait recovery: what=").append(errorCode).append(", extra=").append(extraInfo)
                        .append(", ts=").append(now);
                return;
            }
            // The attempt count lives on the session and is reset only by a resume.
            int attempt = session.recoveryAttempts.getAndIncrement();
            // Up to five tries, numbered 0 to 4. The delay is 1000 * 2^(attempt+1) ms: 2 s, 4 s
            // and so on up to 32 s.
            if (attempt < 5) {
                new StringBuilder("try recovery: try=").append(attempt).append(", what=").append(errorCode)
                        .append(", extra=").append(extraInfo).append(", ts=").append(now);
                // STALLED is reported only once per run of attempts.
                if (attempt == 0) {
                    session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId,
                            currentAd.impressionTimestamp, session.soundEnabled.get(), pos, AdEventType.STALLED,
                            session.getPlayerState(), null);
                    AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
                    if (dispatcher != null) {
                        dispatcher.handler.post(new AdListenerDispatcher$3(dispatcher));
                    }
                }
                // retry with exponential backoff
                session.mainHandler.postDelayed(new AdSession$9(session, player, attempt, errorCode, extraInfo, now),
                        (long) (1000.0 * Math.pow(2.0, attempt + 1)));
                return;
            }
            new StringBuilder("abort recovery: try=").append(attempt).append(", what=").append(errorCode)
                    .append(", extra=").append(extraInfo).append(", ts=").append(now);
            // Cleared so that later errors are not dropped as pending. The count stays at 5 or
            // more, so they abort straight away.
            session.recovering.set(false);
            session.handleError(FiveAdListener.ErrorCode.NETWORK_ERROR, Integer.valueOf(pos), null);
            return;
        }
        session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(pos),
                AdSession.TAG + ": what = " + errorCode + ", extra=" + extraInfo);
        session.close(player != null ? player.getPosition() : 0);
    }
}
