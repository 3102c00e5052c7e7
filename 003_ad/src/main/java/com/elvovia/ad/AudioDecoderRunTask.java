/*
 * Callback that ignores the AudioPlayback it receives and only runs task, so a plain Runnable can
 * go wherever a Callback<AudioPlayback> is expected.
 */
package com.elvovia.ad;

final class AudioDecoderRunTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;
    final Runnable task;

    AudioDecoderRunTask(MediaCodecAudioDecoder unused, Runnable task) {
        this.unused = unused;
        this.task = task;
    }

    public final void call(AudioPlayback p) {
        task.run();
    }
}
