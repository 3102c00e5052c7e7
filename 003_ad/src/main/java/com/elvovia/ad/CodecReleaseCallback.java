/*
 * On the decoder thread, stops and releases any live codec in the shared CodecBufferState and
 * clears the reference so later callbacks see none, then always runs onDone.
 */
package com.elvovia.ad;

final class CodecReleaseCallback implements Callback {
    final MediaCodecVideoDecoder decoder;
    final Runnable onDone;

    CodecReleaseCallback(final MediaCodecVideoDecoder decoder, final Runnable onDone) {
        this.decoder = decoder;
        this.onDone = onDone;
    }

    @Override
    public final void call(Object o) {
        final CodecBufferState state = (CodecBufferState) o;
        if (state.codec != null) {
            // Release MediaCodec.
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
        onDone.run();
    }
}
