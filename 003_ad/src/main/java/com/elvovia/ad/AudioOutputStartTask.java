/*
 * Starts draining decoder output, through drainOutput(false) on unused, only when a decoder exists
 * and no audio track has been set up yet.
 */
package com.elvovia.ad;

final class AudioOutputStartTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;

    AudioOutputStartTask(MediaCodecAudioDecoder target) {
        this.unused = target;
    }

    public final void call(AudioPlayback p) {
        if (p.decoder != null && p.audioTrack == null) {
            unused.drainOutput(false);
        }
    }
}
