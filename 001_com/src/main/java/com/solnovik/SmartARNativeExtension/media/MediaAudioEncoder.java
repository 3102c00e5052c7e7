/*
 * Records the microphone as the recording's AAC track. prepare configures a mono 44.1 kHz encoder
 * and an AudioRecord. startRecording starts the microphone, then the base class starts its thread,
 * which calls encode repeatedly while not paused to move PCM from the recorder into codec input
 * buffers. When stopped, signalEndOfStream queues an empty buffer flagged end of stream, and
 * release stops the microphone before the base class releases the codec.
 */
package com.solnovik.SmartARNativeExtension.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The microphone's track: 16-bit mono PCM from an AudioRecord, encoded to AAC.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * Bytes of one AAC frame's input: 1024 samples of 2 bytes.
     */
    private static final int FRAME_BYTES = 1024 * 2;

    private final byte[] mFrame = new byte[FRAME_BYTES];
    private AudioRecord mAudioRecord;

    public MediaAudioEncoder(Context context, MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's buffer is four frames, 4 × 2048 = 8192 bytes, or the platform minimum
        // when that is larger.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, FRAME_BYTES * 4));
        // Called last, so onPrepared fires only once both codec and recorder exist.
        super.prepare();
    }

    @Override
    void startRecording() {
        // The microphone starts before the encoding thread, so the first encode call already has a
        // running source.
        mAudioRecord.startRecording();
        super.startRecording();
    }

    /**
     * Reads as much sound as the codec's input buffer takes (one frame at most) and queues it,
     * stamped with the time it was read.
     */
    @Override
    protected boolean encode() {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = mMediaCodec.getInputBuffer(index);
        input.clear();
        // With a 4096-byte input buffer the read asks for 2048 bytes; with a 1000-byte one, for
        // 1000. AudioRecord.read returns a negative code on error.
        int read = mAudioRecord.read(mFrame, 0, Math.min(FRAME_BYTES, input.remaining()));
        if (read > 0) {
            input.put(mFrame, 0, read);
        }
        // The buffer is queued even when nothing was read, with length 0, so the dequeued index
        // goes back to the codec. The timestamp is System.nanoTime in microseconds, the same clock
        // MediaEncoder uses to measure pauses.
        mMediaCodec.queueInputBuffer(index, 0, Math.max(read, 0), System.nanoTime() / 1000, 0);
        return read > 0;
    }

    @Override
    protected void signalEndOfStream() {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        // If no input buffer frees up within TIMEOUT_USEC, no end mark is queued, and the final
        // drain stops after END_OF_STREAM_TRIES empty waits.
        if (index >= 0) {
            mMediaCodec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    protected void release() {
        // The recorder stops before super.release, which may finish the file and call onStopped.
        mAudioRecord.stop();
        mAudioRecord.release();
        super.release();
    }
}
