/*
 * On the decoder thread, makes the decoded position the new base that RenderCallback adds offsetMs
 * to, then runs onDone.
 */
package com.elvovia.ad;

final class SyncPositionCallback implements Callback {
    final MediaCodecVideoDecoder decoder;
    final Runnable onDone;

    SyncPositionCallback(final MediaCodecVideoDecoder decoder, final Runnable onDone) {
        this.decoder = decoder;
        this.onDone = onDone;
    }

    @Override
    public final void call(Object o) {
        final CodecBufferState state = (CodecBufferState) o;
        state.lastPositionMs = state.currentPositionMs;
        onDone.run();
    }
}
