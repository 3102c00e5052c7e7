/*
 * Records the screen as an H.264 track. prepare builds an encoder that takes its input from a
 * surface, using the given size, bit rate and frame rate, then points a mirroring virtual display
 * at that surface so frames reach the codec without being copied in Java. It keeps the base
 * encode, so its thread only drains output. The end of the stream is signalled on the codec, and
 * release tears down the display, the surface and the projection before the codec.
 */
package com.solnovik.SmartARNativeExtension.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.IOException;

/**
 * The screen's track: a virtual display mirrors the screen into the input surface of an H.264
 * encoder. The projection ending (the user or the system stops it) ends the recording.
 */
public class MediaScreenEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Seconds between key frames.
     */
    private static final int I_FRAME_INTERVAL = 10;

    private final MediaProjection mMediaProjection;
    private final int mWidth;
    private final int mHeight;
    private final int mDensityDpi;
    private final int mBitRate;
    private final int mFps;
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;

    /**
     * When the projection stops, every encoder in the muxer is told to stop, so the audio track
     * ends with the video.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            mMuxer.stopRecording();
        }
    };

    public MediaScreenEncoder(Context context, MediaMuxerWrapper muxer, MediaEncoderListener listener,
                              MediaProjection projection, int width, int height, int densityDpi,
                              int bitRate, int fps) {
        super(muxer, listener);
        mMediaProjection = projection;
        mWidth = width;
        mHeight = height;
        mDensityDpi = densityDpi;
        mBitRate = bitRate;
        mFps = fps;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        // A callback must be registered before the capture starts (Android 14 on).
        mMediaProjection.registerCallback(mProjectionCallback, null);
        // The virtual display draws into mSurface, so each frame it composes becomes encoder
        // input.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecorder", mWidth, mHeight,
                mDensityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
        super.prepare();
    }

    @Override
    protected void signalEndOfStream() {
        // A surface-input codec has no input buffers to queue, so the end of the stream is
        // signalled on the codec itself.
        mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        if (mVirtualDisplay != null) {
            // The display is released before the surface it draws into.
            mVirtualDisplay.release();
        }
        if (mSurface != null) {
            mSurface.release();
        }
        // The callback is removed before stop, so stopping the projection here does not call
        // mMuxer.stopRecording again.
        mMediaProjection.unregisterCallback(mProjectionCallback);
        mMediaProjection.stop();
        super.release();
    }
}
