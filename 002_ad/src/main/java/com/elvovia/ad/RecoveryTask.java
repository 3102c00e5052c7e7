/*
 * Retries playback after a player failure. It clears session.recovering, then does nothing more
 * when the player is already prepared or ready. Otherwise it reattaches with a null texture when
 * there is no MediaPlayer, or resets the MediaPlayer, sets videoUrl again and prepares it
 * asynchronously with pendingStart set.
 */
package com.elvovia.ad;

import java.io.IOException;

final class RecoveryTask implements Runnable {
    final AdPlayerView playerView;
    final int tryCount;
    final int what;
    final int extra;
    final long timestamp;
    final AdSession session;

    RecoveryTask(AdSession session, AdPlayerView playerView, int tryCount, int what, int extra, long timestamp) {
        this.session = session;
        this.playerView = playerView;
        this.tryCount = tryCount;
        this.what = what;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Cleared first, so the flag is reset whichever branch runs.
        session.recovering.set(false);
        if (playerView.isPrepared() || playerView.isReady()) {
            String s = AdSession.TAG;
            StringBuilder message = (new StringBuilder("already recovering: try=")).append(tryCount);
            message.append(", what=");
            message.append(what);
            message.append(", extra=");
            message.append(extra);
            message.append(", ts=");
            message.append(timestamp);
        } else {
            String s = AdSession.TAG;
            StringBuilder message = (new StringBuilder("start recovery: try=")).append(tryCount);
            message.append(", what=");
            message.append(what);
            message.append(", extra=");
            message.append(extra);
            message.append(", ts=");
            message.append(timestamp);

            VideoPlayerView videoPlayer;
            if ((videoPlayer = playerView).mediaPlayer == null) {
                videoPlayer.attachTexture(null);
            } else {
                // The reset, data source and asynchronous prepare run under the player's lock
                // together with the pendingStart and playerState changes, so other holders of that
                // lock never see them half done.
                synchronized (videoPlayer.lock) {
                    try {
                        videoPlayer.pendingStart = true;
                        videoPlayer.mediaPlayer.reset();
                        videoPlayer.mediaPlayer.setDataSource(videoPlayer.videoUrl);
                        videoPlayer.mediaPlayer.prepareAsync();
                        videoPlayer.playerState = 1;
                    } catch (IOException | IllegalArgumentException e1) {
                        // When the URL cannot be opened, playerState and targetState both become
                        // -1 and pendingStart is cleared.
                        message = (new StringBuilder("Unable to open video: ")).append(videoPlayer.videoUrl);
                        videoPlayer.playerState = -1;
                        videoPlayer.targetState = -1;
                        videoPlayer.pendingStart = false;
                    }
                }
            }
        }
    }
}
