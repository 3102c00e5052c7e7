/*
 * Runs screen recording as an Android service driven by intent actions: setup builds a shared
 * muxer with a screen encoder and an audio encoder from a media projection grant, start prepares
 * and starts it, pause and resume forward to it, and stop finishes it and ends the service. The
 * muxer lives in a static field guarded by one lock, and its presence is the recording state.
 * After setup, start, stop and a status query, the service broadcasts that state as a
 * status-result intent. Setup must come before start, because start does nothing while no muxer
 * exists.
 */
package com.solnovik.SmartARNativeExtension.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.solnovik.SmartARNativeExtension.R;
import com.solnovik.SmartARNativeExtension.SmartARNativeExtension;
import com.solnovik.SmartARNativeExtension.common.BuildCheck;
import com.solnovik.SmartARNativeExtension.common.FileUtils;
import com.solnovik.SmartARNativeExtension.media.MediaAudioEncoder;
import com.solnovik.SmartARNativeExtension.media.MediaEncoder;
import com.solnovik.SmartARNativeExtension.media.MediaMuxerWrapper;
import com.solnovik.SmartARNativeExtension.media.MediaScreenEncoder;

import java.io.IOException;

public class ScreenRecorderService extends Service {
	private static final boolean DEBUG = false;
	private static final String TAG = "Calmedex_ScreenRecorder";

	private static final String APP_DIR_NAME = "CalmedexAR";

	private static final String BASE = "com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.";
	public static final String ACTION_SETUP = BASE + "ACTION_SETUP";
	public static final String ACTION_START = BASE + "ACTION_START";
	public static final String ACTION_STOP  = BASE + "ACTION_STOP";
	public static final String ACTION_QUERY_STATUS = BASE + "ACTION_QUERY_STATUS";
	public static final String ACTION_QUERY_STATUS_RESULT = BASE + "ACTION_QUERY_STATUS_RESULT";
	public static final String EXTRA_QUERY_RESULT_RECORDING = BASE + "EXTRA_QUERY_RESULT_RECORDING";
	public static final String EXTRA_QUERY_RESULT_PAUSING   = BASE + "EXTRA_QUERY_RESULT_PAUSING";
	public static final String ACTION_PAUSE  = BASE + "ACTION_PAUSE";
	public static final String ACTION_RESUME = BASE + "ACTION_RESUME";

	public static final String EXTRA_RESULT_CODE = BASE + "EXTRA_RESULT_CODE";

	/**
	 * The app-name string resource id doubles as the notification id that stopScreenRecord
	 * cancels.
	 */
	private static final int NOTIFICATION = R.string.app_name;

	/**
	 * Lock for every read and write of sMuxer.
	 */
	private static final Object sSync = new Object();
	/**
	 * Static, so the recording outlives a single service instance; null means nothing is set up.
	 */
	private static MediaMuxerWrapper sMuxer;

	
	private MediaProjectionManager mMediaProjectionManager;
	private NotificationManager mNotificationManager;

	static {
	    // Runs once at class initialization, so the shared FileUtils directory name is set before
	    // any instance of this service exists.
	    FileUtils.DIR_NAME = APP_DIR_NAME;
	}

	@Override
    public void onCreate() {
        super.onCreate();

        // The projection manager is fetched only on Lollipop and later, where the MediaProjection
        // API exists.
        if (BuildCheck.isLollipop())
        	this.mMediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    	mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent, as the system delivers on a sticky restart, gives a null action, which
    	// the stop branch treats as empty and so ends recording.
    	final String action = (intent != null) ? intent.getAction() : null;

		if (ACTION_SETUP.equals(action)) {
			setupScreenRecord(intent);
			updateStatus();

		} else if (ACTION_START.equals(action)) {
			startScreenRecord(intent);
			updateStatus();

		} else if (ACTION_STOP.equals(action) || TextUtils.isEmpty(action)) {
			stopScreenRecord();
			updateStatus();
			return START_NOT_STICKY;

		} else if (ACTION_QUERY_STATUS.equals(action)) {
			// A status query while nothing is set up stops the service, since it has no work to
			// keep.
			if (!updateStatus()) {
				stopSelf();
				return START_NOT_STICKY;
			}

		} else if (ACTION_PAUSE.equals(action)) {
			pauseScreenRecord();

		} else if (ACTION_RESUME.equals(action)) {
			resumeScreenRecord();
		}

        // Other actions, including unknown ones, keep the service sticky so the system restarts it
        // if it is killed.
        return START_STICKY;
	}

	private boolean updateStatus() {
		boolean isRecording;
		boolean isPause;
		synchronized (sSync) {
			isRecording = (sMuxer != null);
			// The short-circuit reads the pause state only when a muxer exists, so a null muxer is
			// never dereferenced.
			isPause = isRecording && sMuxer.isPaused();
		}
		final Intent result = new Intent();
		result.setAction(ACTION_QUERY_STATUS_RESULT);
		result.putExtra(EXTRA_QUERY_RESULT_RECORDING, isRecording);
		result.putExtra(EXTRA_QUERY_RESULT_PAUSING,   isPause);
		sendBroadcast(result);

		// The query branch uses this return value to decide whether to stop the service.
		return isRecording;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupScreenRecord(Intent intent) {
		synchronized (sSync) {
			// A second setup while a muxer exists is ignored, and the existing recording is kept.
			if (sMuxer == null) {
				// The result code and the intent itself carry the projection grant passed on by
				// the caller; a missing code defaults to 0.
				final int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
				final MediaProjection projection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
				if (projection != null) {
					// get device screen size
					final DisplayMetrics metrics = getResources().getDisplayMetrics();

					int width = metrics.widthPixels;
					int height = metrics.heightPixels;
					// Fits the frame inside 1920x1080 (landscape) or 1080x1920 (portrait) by
					// dividing both sides by the larger ratio, which keeps the aspect ratio. For
					// example, 2960x1440 gives ratios 1.54 and 1.33, and dividing by 1.54 yields
					// about 1920x934. A 1280x720 screen scales up to 1920x1080.
					if (width > height) {
						float tx = width / (float)1920;
						float ty = height / (float)1080;
						float max = Math.max(tx, ty);
						width = (int) (width / max);
						height = (int) (height / max);
					} else {
						float tx = width / (float)1080;
						float ty = height / (float)1920;
						float max = Math.max(tx, ty);
						width = (int) (width / max);
						height = (int) (height / max);
					}

					try {
						// The muxer is stored in the static field before the encoders are built,
						// so they can attach to it; both encoders share the no-op listener.
						sMuxer = new MediaMuxerWrapper(this, ".mp4");
						// for screen capturing
						new MediaScreenEncoder(this, sMuxer, mMediaEncoderListener,
								projection, width, height, metrics.densityDpi, 10240000, 30);
						// for audio capturing
						new MediaAudioEncoder(this, sMuxer, mMediaEncoderListener);

						// notify screen capturing is ready
						SmartARNativeExtension.dispatchStatusEventAsync("setuped_screen_recording_event");

					} catch (final IOException e) {
						// If creation fails, the error is only logged and no setup event is
						// dispatched.
						Log.e(TAG, "startScreenRecord:", e);
					}
				}
			}
		}
	}

    private void startScreenRecord(Intent intent) {
		synchronized (sSync) {
			if (sMuxer != null) {
				try {
					// prepare must come before startRecording; an IOException from either is
					// logged, and recording does not begin.
					sMuxer.prepare();
					sMuxer.startRecording();
				} catch (final IOException e) {
					Log.e(TAG,"startScreenRecord:",e);
				}
			}
		}
    }

	private void stopScreenRecord() {
		synchronized (sSync) {
			if (sMuxer != null) {
				// Clearing the field after stopping lets the next setup build a fresh muxer and
				// makes status report not recording.
				sMuxer.stopRecording();
				sMuxer = null;
			}
		}

		// The foreground state and its notification are removed even when nothing was recording.
		stopForeground(true);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION);
			// The manager is dropped after cancelling, so later stops skip the cancel.
			mNotificationManager = null;
		}

    	// Ends the service after every stop, including one triggered by a null-intent restart.
    	this.stopSelf();
    }

	private void pauseScreenRecord() {
		synchronized (sSync) {
			if (sMuxer != null) {
				// Pause and resume keep the muxer and send no status broadcast; they do nothing
				// while no muxer exists.
				sMuxer.pauseRecording();
			}
		}
	}

	private void resumeScreenRecord() {
		synchronized (sSync) {
			if (sMuxer != null) {
				sMuxer.resumeRecording();
			}
		}
	}

	/**
	 * Shared by both encoders; its callbacks ignore prepare and stop events, so nothing here
	 * reacts to encoder lifecycle.
	 */
	private static final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
		}
	};
}
