package com.elvovia.ad;

/**
 * Told of the playback position as the video plays, and of a change of the video's size; a view
 * that does not lay out by the video's size keeps the default.
 */
interface PlaybackProgressListener {
    void onPlaybackProgress(int positionMs, int durationMs);

    default void onVideoSizeChanged(int width, int height) {
    }
}
