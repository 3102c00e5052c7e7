/*
 * Callback that flushes the shared AudioPlayback's decoder, if there is one, and bumps
 * writtenFrames so that sample reads started before the flush are dropped, then runs task.
 */
package com.elvovia.ad;

final class AudioDecoderFlushTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;
    final Runnable task;

    AudioDecoderFlushTask(MediaCodecAudioDecoder target, Runnable task) {
        this.unused = target;
        this.task = task;
    }

    public final void call(AudioPlayback p) {
        if (p.decoder != null) {
            p.decoder.flush();
            p.writtenFrames++;
        }
        task.run();
    }
}
