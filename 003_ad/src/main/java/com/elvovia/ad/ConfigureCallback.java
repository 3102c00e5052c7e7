package com.elvovia.ad;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * Creates, configures and starts the video decoder on the decoder thread, drawing to surface. A
 * failure is sent to callback as a ChainedException and onConfigured is not run. On success, only
 * onConfigured runs.
 */
final class ConfigureCallback implements Callback {
    final MediaCodecVideoDecoder decoder;
    final MediaFormat format;
    final Callback callback;
    final Surface surface;
    final Runnable onConfigured;

    ConfigureCallback(
            final MediaCodecVideoDecoder decoder,
            final MediaFormat format,
            final Callback callback,
            final Surface surface,
            final Runnable onConfigured) {
        this.decoder = decoder;
        this.format = format;
        this.callback = callback;
        this.surface = surface;
        this.onConfigured = onConfigured;
    }

    @Override
    public final void call(Object o) {
        final CodecBufferState state = (CodecBufferState) o;
        // Cleared so that no frame counts as rendered for the new codec.
        state.released = false;
        try {
            state.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (final IOException ex) {
            callback.call(new ChainedException("MediaCodec.createDecoderByType() failed for video", ex));

            return;
        }
        try {
            state.codec.configure(format, surface, null, 0);
            state.codec.start();
        } catch (final Exception ex) {
            callback.call(new ChainedException("Cannot configure VideoDecoder " + surface, ex));

            return;
        }
        onConfigured.run();
    }
}
