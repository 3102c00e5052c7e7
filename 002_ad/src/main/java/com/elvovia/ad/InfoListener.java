/*
 * Receives MediaPlayer info events for a VideoPlayerView, formats their codes into a string and
 * reports them as unhandled.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class InfoListener implements MediaPlayer.OnInfoListener {
    final VideoPlayerView playerView;

    InfoListener(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        String.format("onInfo: what=%d, extra=%d", what, extra);
        return false;
    }
}
