/*
 * Runs one drain step: it takes at most one decoded buffer from the MediaCodec, writes it to the
 * AudioTrack, then reposts itself through drainOutput. drainOutput wraps each pass in
 * enqueueCodecTask, so input is topped up before output is read. Decoder, audioTrack and running
 * on the shared AudioPlayback carry the state between passes. An empty output buffer, or no output
 * once running is set, releases both track and decoder and returns without reposting, which ends
 * the loop.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class AudioOutputTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;
    final boolean decodeOnly;

    AudioOutputTask(MediaCodecAudioDecoder target, boolean decodeOnly) {
        this.unused = target;
        this.decodeOnly = decodeOnly;
    }

    public final void call(AudioPlayback p) {
        if (p.decoder == null) {
            return;
        }

        boolean restartPlayback = false;
        // With no track, a decode-only pass stops here without reposting; any other pass builds
        // the track from the current output format.
        if (p.audioTrack == null) {
            if (decodeOnly) {
                return;
            }
            MediaCodecAudioDecoder.setUpAudioTrack(p);
            restartPlayback = true;
        }

        // Same teardown as AudioDecoderReleaseTask, but with no follow-up task.
        Callback<AudioPlayback> finalize =
                new Callback<AudioPlayback>() {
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
                    }
                };

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final int outIdx =
                p.decoder.dequeueOutputBuffer(
                        bufferInfo, 0L);
        if (outIdx >= 0) {
            if (p.audioTrack == null) {
                // nothing to do
            } else {
                // A decoded buffer of size 0 is taken as the end of output, so track and decoder
                // are released and draining stops.
                if (bufferInfo.size <= 0) {
                    finalize.call(p);
                    return;
                }
                // The PCM lies at bufferInfo.offset for bufferInfo.size bytes. It is copied into a
                // new array so the codec buffer can be handed back right after the write.
                ByteBuffer buf = p.decoder.getOutputBuffers()[outIdx];
                buf.position(bufferInfo.offset);
                byte[] decoded = new byte[bufferInfo.size];
                buf.get(decoded, 0, bufferInfo.size);
                p.audioTrack.write(decoded, 0, bufferInfo.size);
                p.decoder.releaseOutputBuffer(
                        outIdx, false);
            }
        } else if (outIdx
                == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // running is set only when the extractor reports end of stream, so an empty dequeue
            // after that counts as decoding finished.
            if (p.running) {
                finalize.call(p);
                return;
            }
        } else if (outIdx
                == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // nothing to do
        } else if (outIdx
                == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // A format change rebuilds the track from the decoder's new output format.
            MediaCodecAudioDecoder.setUpAudioTrack(p);
            restartPlayback = true;
        } else {
            // nothing to do
        }
        // The next pass runs with decodeOnly true if this pass was decode-only or has just built a
        // track.
        final boolean finalRestartPlayback = restartPlayback;
        unused.post(new Callback<AudioPlayback>() {
                    public final void call(AudioPlayback p) {
                        unused.drainOutput(decodeOnly || finalRestartPlayback);
                    }
                });
    }
}
