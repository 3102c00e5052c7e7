package com.solnovik.SmartARNativeExtension.media;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder whose output its own thread writes to the muxer,
 * from startRecording until stopRecording ends the stream. While paused, output is dropped and
 * the paused time is left out of the timestamps.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    /**
     * One wait for the codec, in microseconds.
     */
    protected static final long TIMEOUT_USEC = 10000;
    /**
     * Empty waits given to the end of the stream before the codec counts as drained.
     */
    private static final int END_OF_STREAM_TRIES = 10;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    private final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private volatile boolean mIsCapturing;
    private volatile boolean mIsPaused;
    private int mTrackIndex = -1;
    private long mPauseStartUs;
    private long mPausedUs;
    private long mLastPresentationTimeUs;

    protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * Sets up and starts the codec (and what feeds it); subclasses call this at the end.
     */
    void prepare() throws IOException {
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    void startRecording() {
        mIsCapturing = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * Asks the thread to end the stream; the track is complete once onStopped is called.
     */
    void stopRecording() {
        mIsCapturing = false;
    }

    synchronized void pauseRecording() {
        if (!mIsPaused) {
            mPauseStartUs = System.nanoTime() / 1000;
            mIsPaused = true;
        }
    }

    synchronized void resumeRecording() {
        if (mIsPaused) {
            mPausedUs += System.nanoTime() / 1000 - mPauseStartUs;
            mIsPaused = false;
        }
    }

    boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public void run() {
        try {
            while (mIsCapturing) {
                // An encoder that fed input has waited for it already; others wait for output.
                boolean fed = !mIsPaused && encode();
                drain(false, fed ? 0 : TIMEOUT_USEC);
            }
            signalEndOfStream();
            drain(true, TIMEOUT_USEC);
        } catch (RuntimeException e) {
            Log.e(TAG, "recording failed:", e);
        } finally {
            release();
        }
    }

    /**
     * Feeds the codec one piece of input, where the encoder feeds it itself; whether it did.
     */
    protected boolean encode() {
        return false;
    }

    protected abstract void signalEndOfStream();

    /**
     * Writes what the codec has ready to the muxer, waiting up to timeoutUs each time; at the end of
     * the stream, until the codec marks the end or stays empty for END_OF_STREAM_TRIES waits.
     */
    private void drain(boolean endOfStream, long timeoutUs) {
        int emptyWaits = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyWaits >= END_OF_STREAM_TRIES) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format carries the codec's setup data, so the track is added from it.
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                ByteBuffer data = mMediaCodec.getOutputBuffer(index);
                boolean config = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (data != null && !config && mBufferInfo.size > 0 && mTrackIndex >= 0 && !mIsPaused) {
                    mBufferInfo.presentationTimeUs = presentationTimeUs(mBufferInfo.presentationTimeUs);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * The time less all paused time, never before the previous sample's (the muxer needs them in
     * order).
     */
    private synchronized long presentationTimeUs(long timeUs) {
        mLastPresentationTimeUs = Math.max(mLastPresentationTimeUs, timeUs - mPausedUs);
        return mLastPresentationTimeUs;
    }

    /**
     * Releases the codec and, when this track had joined the muxer, this track's part of it.
     */
    protected void release() {
        try {
            mMediaCodec.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "codec was not running:", e);
        }
        mMediaCodec.release();
        if (mTrackIndex >= 0) {
            mMuxer.stop();
        }
        if (mListener != null) {
            mListener.onStopped(this);
        }
    }
}
