/*
 * Transient activity that asks the user for screen-capture consent and forwards the outcome.
 * onCreate launches the system MediaProjection consent intent at once; onActivityResult either
 * starts ScreenRecorderService with a setup action, the result code and the consent result's
 * extras, or dispatches the canceled-recording status event. The activity finishes after every
 * result, so it only exists for the length of the prompt.
 */
package com.solnovik.SmartARNativeExtension;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

import com.solnovik.SmartARNativeExtension.service.ScreenRecorderService;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";
    private static final boolean DEBUG = true;

    /**
     * The only request code this activity sends, so any other code in onActivityResult is ignored
     * apart from finishing.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;
    private MediaProjectionManager mediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.v(TAG, "CaptureActivity onCreate");
        }
        mediaProjectionManager = (MediaProjectionManager)
                this.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                REQUEST_CODE_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DEBUG) {
            Log.v(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        }

        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent setupService = new Intent(CaptureActivity.this, ScreenRecorderService.class);
                setupService.setAction("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.ACTION_SETUP");
                setupService.putExtra("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
                // Copies every extra from the consent result so the service receives them
                // alongside the result code under its own key.
                setupService.putExtras(data);
                startService(setupService);
            } else {
                SmartARNativeExtension.dispatchStatusEventAsync(AREvent.CANCELED_SCREEN_RECORDING_EVENT);
            }
        }
        // Runs for any request code and either outcome, closing the activity once the prompt has
        // been answered.
        finish();
    }
}
