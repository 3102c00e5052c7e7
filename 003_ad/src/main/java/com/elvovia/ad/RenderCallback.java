/*
 * Performs one render step on the decoder thread. It pulls at most one decoded frame into the
 * pending queue, renders the oldest pending frame once it is earlier than the playhead, and asks
 * the decoder to refill input. The playhead is state.lastPositionMs plus offsetMs. When the stream
 * has ended with nothing left to show, or the codec is already gone, it releases the codec and
 * reports through callback; otherwise it may report progress through progressListener.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

final class RenderCallback implements Callback {
    final MediaCodecVideoDecoder decoder;
    final long offsetMs;
    final MediaCodecVideoDecoder.ResultCallback callback;
    final int defaultPositionMs;
    final ProgressListener progressListener;

    RenderCallback(
            final MediaCodecVideoDecoder mediaCodecVideoDecoder,
            final long offsetMs,
            final MediaCodecVideoDecoder.ResultCallback callback,
            final int defaultPositionMs,
            final ProgressListener progressListener) {
        this.decoder = mediaCodecVideoDecoder;
        this.offsetMs = offsetMs;
        this.callback = callback;
        this.defaultPositionMs = defaultPositionMs;
        this.progressListener = progressListener;
    }

    @Override
    public final void call(Object o) {
        final CodecBufferState state = (CodecBufferState) o;
        // For example, a position of 1000 ms plus an offset of 250 gives a target of 1,250,000 us.
        final long renderTargetUs = (state.lastPositionMs + offsetMs) * 1000;

        // Stops, releases and clears any live codec, then reports whether one was released; false
        // means the codec was already gone.
        final Callback releaseCodec = new Callback() {
            @Override
            public final void call(Object st1) {
                final CodecBufferState state = (CodecBufferState) st1;
                boolean render = false;
                if (state.codec != null) {
                    render = true;
                    // Release MediaCodec.
                    state.codec.stop();
                    state.codec.release();
                    state.codec = null;
                }
                callback.onResult(render);
            }
        };
        if (state.codec != null) {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int drainConsumed;
            if ((drainConsumed = state.codec.dequeueOutputBuffer(info, 0)
            ) >= 0) {
                // Output buffers are queued instead of rendered at once, so each can wait until
                // the playhead passes its timestamp.
                state.pendingBuffers
                        .add(new CodecBufferState.BufferEntry(drainConsumed, info));
                // Keeps the codec supplied with input as output is taken; the refill runs later,
                // on the decoder thread.
                decoder.enqueueTask(new Runnable() {
                    @Override
                    public final void run() {
                        // nothing to do once the next sample is queued
                    }
                });
            } else if (drainConsumed == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // After an output-buffers-changed status, the queued indices are dropped rather
                // than released.
                state.pendingBuffers.clear();
            }
            boolean doneWithBufferSearch =
                    state.endOfStream && state.pendingBuffers.isEmpty();
            if (!state.pendingBuffers.isEmpty()) {
                final CodecBufferState.BufferEntry head = state.pendingBuffers.peek();
                // At end of stream an empty head buffer counts as the end marker and ends the
                // search, even though entries remain.
                if (state.endOfStream && head.info.size <= 0) {
                    // no buffers left
                    doneWithBufferSearch = true;

                } else if (head.info.presentationTimeUs < renderTargetUs) {
                    // At most one frame is rendered per call. Example: with a target of 1,250,000
                    // us, a head at 1,200,000 us is rendered and currentPositionMs becomes 1200,
                    // while a head at 1,300,000 us stays queued.
                    final CodecBufferState.BufferEntry removed = state.pendingBuffers.remove();
                    // release buffer on playhead position
                    state.codec.releaseOutputBuffer(removed.index, true);
                    // signal that a frame has been rendered
                    state.released = true;
                    // save timestamp
                    state.currentPositionMs = head.info.presentationTimeUs / 1000;
                    state.lastFlushUs = head.info.presentationTimeUs; // us
                }
            }
            // callback receives true only when a live codec was released here.
            if (doneWithBufferSearch) {
                // end of stream: set the final position and release the codec
                state.currentPositionMs = defaultPositionMs;
                releaseCodec.call(state);
            }
        } else {
            releaseCodec.call(state);
        }
        // Progress is reported only while the codec is still live and frameScheduler confirms data
        // is buffered at the target; the value passed is the last shown frame's time in
        // microseconds.
        if (state.codec != null &&
                decoder.frameScheduler.isBufferedAt(renderTargetUs, state.lastFlushUs,
                        state.lastRenderedUs)) {
            // notify the movie position
            progressListener.onProgress(state.lastFlushUs);
        }
    }
}
