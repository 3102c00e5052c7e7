/*
 * Shows a player for a session: runs the session's onShowRunnable if set, attaches the player view
 * through attachAd, then posts onUpdate with the stored position to the main thread, so that first
 * update follows the attach.
 */
package com.elvovia.ad;

final class AdStartRunnable implements Runnable {
    final AdPlayerView playerView;
    final int position;

    final AdSession session;

    AdStartRunnable(AdSession session, AdPlayerView playerView, int position) {
        this.session = session;
        this.playerView = playerView;
        this.position = position;
    }

    @Override
    public final void run() {
        if (session.onShowRunnable != null) {
            session.onShowRunnable.run();
        }
        session.attachAd(playerView);
        session.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                session.onUpdate(position);
            }
        });
    }
}
