/*
 * Callback that tears down the shared AudioPlayback: it stops and releases the audio track, then
 * the decoder, and nulls each so that later tasks find them absent; task runs last either way.
 */
package com.elvovia.ad;

final class AudioDecoderReleaseTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;
    final Runnable task;

    AudioDecoderReleaseTask(MediaCodecAudioDecoder target, Runnable task) {
        this.unused = target;
        this.task = task;
    }

    public final void call(AudioPlayback p) {
        if (p.audioTrack != null) {
            p.audioTrack.stop();
            p.audioTrack.release();
            p.audioTrack = null;
        }
        if (p.decoder != null) {
            p.decoder.stop();
            p.decoder.release();
            p.decoder = null;
        }
        task.run();
    }
}
