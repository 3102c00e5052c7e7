/*
 * Creates a MediaCodec decoder for the MIME type in format, then configures and starts it on the
 * shared AudioPlayback. A failure to create it and a failure to configure or start it each reach
 * callback as a ChainedException with its own message, and the task stops there. onReady runs only
 * after both steps succeed.
 */
package com.elvovia.ad;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

final class AudioDecoderSetupTask implements Callback<AudioPlayback> {
    final MediaCodecAudioDecoder unused;
    final MediaFormat format;
    final Callback callback;
    final Runnable onReady;

    AudioDecoderSetupTask(
            MediaCodecAudioDecoder target,
            MediaFormat format,
            Callback callback,
            Runnable onReady) {
        this.unused = target;
        this.format = format;
        this.callback = callback;
        this.onReady = onReady;
    }

    public final void call(AudioPlayback p) {

        try {
            p.decoder =
                    MediaCodec.createDecoderByType(
                            format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.call(
                    new ChainedException(
                            MediaCodec.class.getSimpleName()
                                                    + ".createDecoderByType() failed for audio",
                            e));
            return;
        }
        try {
            // No surface, no crypto, flags 0: the codec decodes into byte buffers, which
            // AudioOutputTask copies into an AudioTrack.
            p.decoder.configure(format, null, null, 0);
            p.decoder.start();
        } catch (Exception e) {
            callback.call(new ChainedException("Cannot configure AudioDecoder", e));
            return;
        }
        onReady.run();
    }
}
