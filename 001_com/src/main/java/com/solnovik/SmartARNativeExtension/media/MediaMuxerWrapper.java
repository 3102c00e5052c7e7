package com.solnovik.SmartARNativeExtension.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.solnovik.SmartARNativeExtension.AREvent;
import com.solnovik.SmartARNativeExtension.SmartARNativeExtension;
import com.solnovik.SmartARNativeExtension.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording: a MediaMuxer writing an MP4 file in FileUtils.DIR_NAME under the shared Movies
 * directory, and the encoders that feed it. The muxer starts once every encoder has added its
 * track and stops once every one of them has ended; the file is then scanned into the media store
 * and its path sent with stoped_screen_recording_event.
 */
public class MediaMuxerWrapper {
    private final Context mContext;
    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mStartedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(Context context, String ext) throws IOException {
        File file = FileUtils.getCaptureFile(Environment.DIRECTORY_MOVIES, ext);
        if (file == null) {
            throw new IOException("can't write to " + FileUtils.DIR_NAME);
        }
        mContext = context.getApplicationContext();
        mOutputPath = file.toString();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.pauseRecording();
        }
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.resumeRecording();
        }
    }

    public boolean isPaused() {
        return !mEncoders.isEmpty() && mEncoders.get(0).isPaused();
    }

    void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * Counts an encoder in; the last one starts the muxer.
     */
    synchronized void start() {
        mStartedCount++;
        if (mStartedCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
        }
    }

    /**
     * Counts an encoder out; the last one finishes the file.
     */
    synchronized void stop() {
        mStartedCount--;
        if (mStartedCount > 0) {
            return;
        }
        if (mIsStarted) {
            mMediaMuxer.stop();
            mIsStarted = false;
        }
        mMediaMuxer.release();
        MediaScannerConnection.scanFile(mContext, new String[]{mOutputPath}, new String[]{"video/mp4"}, null);
        SmartARNativeExtension.dispatchStatusEventAsync(AREvent.STOPED_SCREEN_RECORDING_EVENT, mOutputPath);
    }

    /**
     * Samples that come before every track is in are dropped.
     */
    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, data, info);
        }
    }
}
