/*
 * Holds the state of one MediaCodec decoder: the codec, decoded output buffers waiting to be used,
 * an end-of-stream flag, position and timing values, a dropped-frame count and a released flag.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.PriorityQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class CodecBufferState {
    @Nullable
    MediaCodec codec;
    /**
     * Uses BufferEntry.compareTo as its natural order, so poll and peek return the buffer with the
     * earliest presentation time first.
     */
    final PriorityQueue<BufferEntry> pendingBuffers = new PriorityQueue<>();
    boolean endOfStream;

    long currentPositionMs;
    long lastPositionMs;
    long lastRenderedUs = 0;
    long lastFlushUs = 0;
    int droppedFrames = 0;
    boolean released = false;

    /**
     * Pairs a codec output buffer index with the BufferInfo that the codec reported for it.
     */
    final static class BufferEntry implements Comparable{
        final int index;
        final MediaCodec.BufferInfo info;

        BufferEntry(int index, MediaCodec.BufferInfo info){
            this.index = index;
            this.info = info;
        }

        @Override
        public final int compareTo(@NonNull Object other){
            // downcasting long to int here - only the sign matters.
            return (int)(info.presentationTimeUs - ((BufferEntry)other).info.presentationTimeUs);
        }
    }
}
