/*
 * Looper thread that owns one AudioPlayback and runs audio decoding on it. enqueueCodecTask takes
 * a free decoder input buffer, asks the MediaExtractorThread for a sample, queues the sample when
 * it arrives and repeats. It runs its callback only when no input buffer is free, the stream has
 * ended, or the request has gone stale. drainOutput sends AudioOutputTask through that path, and
 * setUpAudioTrack builds the AudioTrack from the decoder's output format. writtenFrames serves as
 * a generation counter, which flushes bump so that older sample replies are dropped.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

@TargetApi(16)
class MediaCodecAudioDecoder extends LooperThread<AudioPlayback> {

    static final String TAG = MediaCodecAudioDecoder.class.getName();

    /**
     * Supplies compressed samples: read requests are posted to it and answered through a
     * SampleCallback, whose replies are posted back here.
     */
    final MediaExtractorThread taskRunner;

    MediaCodecAudioDecoder(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, MediaExtractorThread taskRunner) {
        super("com.elvovia.ad.MediaCodecAudio", new AudioPlayback(), uncaughtExceptionHandler);
        this.taskRunner = taskRunner;
    }

    /**
     * Releases the audio track, flushes the decoder and bumps writtenFrames before task runs, so a
     * sample requested earlier is discarded when it arrives. The next non-decode-only drain pass
     * rebuilds the track.
     */
    final void enqueueTask(final Runnable task) {
        postFirst(
                new Callback<AudioPlayback>() {
                    public final void call(AudioPlayback p) {
                        if (p.audioTrack != null) {
                            p.audioTrack.stop();
                            p.audioTrack.release();
                            p.audioTrack = null;
                        }
                        if (p.decoder != null) {
                            p.decoder.flush();
                            p.writtenFrames++;
                        }
                        task.run();
                    }
                }
        );
    }

    final void enqueueCodecTask(final Callback<AudioPlayback> callback) {
        post(new Callback<AudioPlayback>() {
            public final void call(final AudioPlayback p) {
                if (p.decoder == null) {
                    callback.call(p);
                    return;
                }
                final int deqIdx = p.decoder.dequeueInputBuffer(0L);
                // generation records the counter at request time. A flush before the sample
                // arrives changes writtenFrames, and deqIdx is then no longer valid for the codec.
                final int generation = p.writtenFrames;
                // No free input buffer, so feeding stops for now and callback runs.
                if (deqIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    callback.call(p);
                    return;
                }
                // queued input is fed again through this task until the stream ends
                final Callback<AudioPlayback> self = this;
                taskRunner.post(new ReadCallback(taskRunner,
                        new SampleCallback() {
                            public final void onEndOfStream() { // 別スレッドコンテキスト
                                post(
                                        new Callback<AudioPlayback>() {
                                            public final void call(AudioPlayback p) {
                                                // running marks end of stream; AudioOutputTask
                                                // treats an empty dequeue as completion only after
                                                // this is set.
                                                p.running = true;
                                                callback.call(p);
                                            }
                                        });
                            }

                            public final void onData(final byte[] sample, final int offset, final int size, final long presentationTimeUs, final int flags) { // 別スレッドコンテキスト
                                post(
                                        new Callback<AudioPlayback>() {
                                            public final void call(AudioPlayback p) {
                                                // The decoder may have been released or flushed
                                                // while the read was pending; callback then runs
                                                // instead of using deqIdx.
                                                if (p.decoder == null || p.writtenFrames != generation) {
                                                    callback.call(p);
                                                    return;
                                                }
                                                ByteBuffer buf = p.decoder.getInputBuffers()[deqIdx];
                                                // The sample is written from index 0 of the codec
                                                // buffer and queued with offset 0. A 400-byte sample
                                                // at offset 8 in sample fills 0..400 and is queued
                                                // with size 400.
                                                buf.rewind();
                                                buf.put(sample, offset, size);
                                                buf.rewind();
                                                p.decoder.queueInputBuffer(
                                                        deqIdx, 0, size, presentationTimeUs, flags);
                                                // Calling self directly, rather than reposting,
                                                // requests the next input buffer within this same
                                                // task.
                                                self.call(p);
                                            }
                                        });
                            }
                        }));
            }
        });
    }

    /**
     * Each drain pass goes through enqueueCodecTask, so the decoder gets new input before its
     * output is read.
     */
    void drainOutput(boolean decodeOnly) {
        enqueueCodecTask(new AudioOutputTask(this, decodeOnly));
    }

    /**
     * Replaces any existing track with one that matches the decoder's current output format, and
     * starts it playing; p.decoder must be non-null.
     */
    static void setUpAudioTrack(AudioPlayback p) {
        if (p.audioTrack != null) {
            p.audioTrack.stop();
            p.audioTrack.release();
            p.audioTrack = null;
        }
        MediaFormat format = p.decoder.getOutputFormat();
        // KEY_PCM_ENCODING is read only on API 24 and above, where a decoder may leave it out;
        // without it, as on older levels, the output is 16-bit PCM.
        int sampleFormat =
                Build.VERSION.SDK_INT >= 24 && format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        : AudioFormat.ENCODING_PCM_16BIT;
        int numChannels =
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Only counts 1 and 2 get their own channel mask; any other count, such as 6, is set up as
        // mono.
        int channelConfig =
                numChannels == 1
                        ? AudioFormat.CHANNEL_OUT_MONO
                        : (numChannels == 2
                                ? AudioFormat.CHANNEL_OUT_STEREO
                                : AudioFormat.CHANNEL_OUT_MONO);
        int sampleRate =
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // The track's buffer is the smallest size getMinBufferSize gives for this rate, channel
        // mask and encoding.
        int bufSize =
                AudioTrack.getMinBufferSize(
                        sampleRate, channelConfig, sampleFormat);
        // MODE_STREAM, so PCM is pushed with write() as each buffer is decoded and play() can
        // start it at once.
        p.audioTrack =
                new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        sampleFormat,
                        bufSize,
                        AudioTrack.MODE_STREAM);
        p.audioTrack.play();
    }

}
