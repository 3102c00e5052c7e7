/*
 * Moves the video decoder forward to targetPositionMs after a flush by feeding samples and
 * discarding decoded frames until one reaches the target. It flushes the codec, increments
 * droppedFrames as a generation number, and posts a feed loop onto the decoder thread. Every
 * posted step compares its captured count with the current one and quits if a newer flush has
 * started. Samples come from the extractor's readSample, whose callbacks post back to the decoder
 * thread before touching the codec. onDone runs when the target frame is drained, at end of
 * stream, or at once when there is no codec.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class FlushCallback implements Callback {
    final MediaCodecVideoDecoder decoder;
    final Runnable onDone;
    final int targetPositionMs;

    FlushCallback(final MediaCodecVideoDecoder decoder, final Runnable onDone,
                  final int targetPositionMs) {
        this.decoder = decoder;
        this.onDone = onDone;
        this.targetPositionMs = targetPositionMs;
    }

    @Override
    public final void call(Object o) {
        final CodecBufferState state = (CodecBufferState) o;
        if (state.codec != null) {
            // A flush hands every output buffer back to the codec, so the queued indices in
            // pendingBuffers are emptied together with it.
            state.codec.flush();
            state.droppedFrames++;
            state.pendingBuffers.clear();
        } else {
            onDone.run();
            return;
        }
        // Captured so each later step can tell whether another flush has incremented droppedFrames
        // since this one.
        final int seekFlushCount = state.droppedFrames;
        // Feed samples and drop decoded frames until the target position is reached.
        decoder.post(new Callback() {
            @Override
            public final void call(Object st) {
                final CodecBufferState state = (CodecBufferState) st;
                if (state.codec == null) {
                    onDone.run();
                } else {
                    final Callback self = this;
                    final Callback drainOutput = new Callback() {
                        @Override
                        public final void call(Object st1) {
                            final CodecBufferState state = (CodecBufferState) st1;
                            if (state.codec != null) {
                                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                int outputIndex;
                                // Non-blocking dequeue; a negative result, meaning no frame yet or
                                // a status code, goes straight to reposting the feed loop.
                                if ((outputIndex = state.codec.dequeueOutputBuffer(info, 0)
                                ) >= 0) {
                                    // Frames before the target are dropped by releasing them
                                    // without rendering. Example: presentationTimeUs 2,033,333
                                    // gives currentPositionMs 2033, which ends the seek for a
                                    // target of 2000 ms.
                                    state.codec.releaseOutputBuffer(outputIndex, false);
                                    state.currentPositionMs = info.presentationTimeUs / 1000;
                                    state.lastFlushUs = info.presentationTimeUs;
                                    if (state.currentPositionMs >= targetPositionMs) {
                                        state.lastPositionMs = state.currentPositionMs;
                                        onDone.run();
                                        return;
                                    }
                                }
                                // Reposts the outer feed loop rather than this drain step, so the
                                // next pass first tries to queue another input sample.
                                decoder.post(self);
                            }
                        }
                    };

                    if (state.droppedFrames != seekFlushCount) {
                        // A newer flush has started, so this feed loop stops.
                        return;
                    }
                    final int drainRemaining = state.codec.dequeueInputBuffer(0);
                    final int flushCount = seekFlushCount;
                    // -1 means no free input buffer at a zero timeout, so this pass only drains
                    // output, and the drain step reposts the loop.
                    if (drainRemaining == -1) {
                        drainOutput.call(state);
                        return;
                    }
                    // The buffer is chosen now but filled later, on the decoder thread, when the
                    // sample arrives.
                    final ByteBuffer buffer = state.codec.getInputBuffers()[drainRemaining];
                    decoder.executor.readSample(new SampleCallback() {
                        @Override
                        public final void onData(final byte[] bytes,
                                                 final int offset,                                                     final int length,
                                                 final long presentationTimeUs,
                                                 final int flags) {
                            decoder.post(new Callback() {
                                @Override
                                public final void call(Object st1) {
                                    final CodecBufferState state = (CodecBufferState) st1;
                                    // The sample is ignored if the codec was released, or a newer
                                    // flush began, while it was being read.
                                    if (state.codec == null || state.droppedFrames != flushCount) {
                                        return;
                                    }
                                    // Writes the length-prefixed sample into the input buffer in
                                    // start-code form and queues exactly the bytes written.
                                    final int dataLength = MediaCodecVideoDecoder.convertToAnnexB(buffer, bytes, offset, length);
                                    state.codec.queueInputBuffer(drainRemaining, 0, dataLength,
                                            presentationTimeUs, flags);
                                    state.lastRenderedUs = presentationTimeUs;
                                    drainOutput.call(state);
                                }
                            });
                        }

                        @Override
                        public final void onEndOfStream() {
                            decoder.post(new Callback() {
                                @Override
                                public final void call(Object st1) {
                                    final CodecBufferState state = (CodecBufferState) st1;
                                    // At end of stream the seek finishes at the last decoded
                                    // position, even if that is below targetPositionMs.
                                    if (state.droppedFrames != flushCount) {
                                        return;
                                    }
                                    state.lastPositionMs = state.currentPositionMs;
                                    onDone.run();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
