/*
 * Mutable holder for an audio track, an optional decoder, a running flag and a count of written
 * frames.
 */
package com.elvovia.ad;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.support.annotation.Nullable;

final class AudioPlayback {
    AudioTrack audioTrack;
    int writtenFrames = 0;
    @Nullable
    MediaCodec decoder;
    boolean running;
}
