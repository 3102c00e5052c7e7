/*
 * Runs the MediaCodec video pipeline on one looper thread. Its shared CodecBufferState is handed
 * to every posted Callback, so codec work submitted through post runs one step at a time.
 * enqueueTask keeps filling free codec input buffers with samples pulled from the
 * MediaExtractorThread, returning to this thread for each sample. It runs its runnable when input
 * is full, the codec is gone, a flush intervened or the stream ended. convertToAnnexB rewrites
 * each sample's length-prefixed NAL units into start-code form as they are copied into an input
 * buffer.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * A class that handles all MediaCodec-related operations, which have to run on the same thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaCodecVideoDecoder extends LooperThread<CodecBufferState> {

    final static String TAG = MediaCodecVideoDecoder.class.getName();
    /**
     * Source of compressed samples; results from readSample are posted back to this thread before
     * the codec is touched.
     */
    final MediaExtractorThread executor;
    final KeyFrameChecker frameScheduler;

    MediaCodecVideoDecoder(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler, final MediaExtractorThread mediaExtractorThread) {
        super("com.elvovia.ad.MediaCodecVideo",
                new CodecBufferState(),
                uncaughtExceptionHandler);
        executor = mediaExtractorThread;
        // Built on the same extractor with MediaKind.VIDEO; RenderCallback asks it whether data is
        // buffered at the target before reporting progress.
        frameScheduler = new KeyFrameChecker(executor, MediaKind.VIDEO);
    }

    /**
     * Feeds one sample per pass and reposts itself while input buffers are free; the runnable runs
     * on the decoder thread when the chain stops.
     */
    final void enqueueTask(final Runnable runnable) {
        post(new Callback() {
            @Override
            public final void call(Object st) {
                final CodecBufferState state = (CodecBufferState) st;
                if (state.codec == null) {
                    runnable.run();

                    return;
                }
                final int drainRemaining =
                        state.codec.dequeueInputBuffer(0);
                // Snapshot of the flush count; a flush between the read request and the sample's
                // arrival changes it, and the sample is then discarded.
                final int flushCount = state.droppedFrames;
                final Callback self = this;

                if (drainRemaining == -1) {
                    // There is no free input buffer. We've called
                    // MediaCodec.dequeueInputBuffer with timeout 0.
                    runnable.run();

                    return;
                }

                final ByteBuffer buffer = state.codec.getInputBuffers()[drainRemaining];

                executor.readSample(new SampleCallback() {
                    @Override
                    public final void onData(                     final byte[] bytes,
                                                                  final int offset, final int length, final long presentationTimeUs,
                                                                  final int flags) {
                        post(new Callback() {
                            @Override
                            public final void call(Object st) {
                                CodecBufferState state = (CodecBufferState) st;
                                if (state.codec == null || state.droppedFrames != flushCount) {
                                    // the codec was released or flushed in the meantime
                                    runnable.run();

                                } else {
                                    final int dataLength =
                                            convertToAnnexB(buffer, bytes, offset, length);
                                    state.codec.queueInputBuffer(drainRemaining, 0, dataLength,
                                            presentationTimeUs, flags);
                                    state.lastRenderedUs = presentationTimeUs;
                                    post(self);
                                }
                            }
                        });
                    }

                    @Override
                    public final void onEndOfStream() {
                        // Call a Callback on the decoder thread.
                        post(new Callback() {
                            @Override
                            public final void call(Object st) {
                                final CodecBufferState state = (CodecBufferState) st;
                                // Marks end of stream so that RenderCallback can release the codec
                                // once its pending frames are used up.
                                state.endOfStream = true;
                                runnable.run();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Example: bytes 00 00 00 03 AA BB CC become 00 00 00 01 AA BB CC and 7 is returned. Because
     * the prefix and the start code are both four bytes, the output length equals the input that
     * fit.
     */
    static int convertToAnnexB(final ByteBuffer buffer, final byte[] bytes, final int offset,
                               final int length) {
        final ByteBuffer dataBuffer = ByteBuffer.wrap(bytes, offset, length);
        buffer.clear();
        // Parsing stops, keeping units already written, when fewer than four bytes remain or a
        // length is negative or exceeds the remaining input or output space.
        while (dataBuffer.remaining() >= 4) {
            // getInt reads big-endian, the default byte order of a wrapped buffer.
            final int naluLength = dataBuffer.getInt();
            final byte[] naluHeader = {0, 0, 0, 1};
            if (naluLength < 0 || naluLength > dataBuffer.remaining()
                    || naluLength > buffer.remaining() - naluHeader.length) {
                break;
            }
            buffer.put(naluHeader);
            // wrap keeps the whole backing array, so position() is already an absolute index into
            // bytes, with offset included.
            buffer.put(dataBuffer.array(), dataBuffer.position(), naluLength);
            dataBuffer.position(dataBuffer.position() + naluLength);
        }
        final int bodyLength = buffer.position();
        // Position 0 and a limit at the written length leave the buffer ready for the codec to
        // read.
        buffer.position(0);
        buffer.limit(bodyLength);
        return bodyLength;
    }

    /**
     * Reports a single boolean; RenderCallback passes whether it released a live codec.
     */
    static interface ResultCallback {
        public void onResult(final boolean res);
    }

}
