/*
 * Transient activity that requests camera, external-storage write and audio-recording permissions
 * at run time and reports the outcome as a status event. onCreate collects the permissions not yet
 * granted and requests them together, or finishes and reports "true" when none are missing.
 * onRequestPermissionsResult reports "true" only if the result is non-empty and every entry is
 * granted. When the FIRST_REQUESTED extra, default true, is set and some missing permission has no
 * rationale to show, the induction-permission event is sent instead of the plain result.
 */
package com.solnovik.SmartARNativeExtension;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    private final static int MY_PERMISSIONS_REQUEST = 0;

    private final static String permissions[] = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Set only in onCreate and read in onRequestPermissionsResult, so it carries the first-request
     * check across to the result callback.
     */
    private boolean needInductionPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean firstRequested = intent.getBooleanExtra("FIRST_REQUESTED", true);

        ArrayList<String> requestPermissions = new ArrayList<>();
        // Below API 23 the whole body is skipped, so no request is made and no event is
        // dispatched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // No rationale is reported both before a permission was ever asked and after
                    // the user chose not to be asked again; the flag is raised only when the
                    // caller marks this as the first request.
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        SmartARNativeExtension.log("needInductionPermission : " + permission);
                        if (firstRequested) {
                            needInductionPermission = true;
                        }
                    } else {
                        SmartARNativeExtension.log("許可ダイアログで今後表示しないにチェックされていない場合 : " + permission);
                    }
                    // Added whether or not a rationale applies, so every missing permission goes
                    // into the single request.
                    requestPermissions.add(permission);
                }
            }
            if (!requestPermissions.isEmpty()) {
                requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), MY_PERMISSIONS_REQUEST);
            } else {
                // Nothing is missing, so the activity closes at once and reports success without
                // showing a dialog.
                finish();
                SmartARNativeExtension.dispatchStatusEventAsync(AREvent.RESULT_REQUESTED_PERMISSIONS_EVENT, "true");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Any single denial turns the value "false"; e.g. results [GRANTED, DENIED] log
                // one accept and one reject and report "false".
                String eventValue = grantResults.length > 0 ? "true" : "false";
                // An empty result, as on an interrupted request, reports "false".
                for (int i = 0; i < permissions.length; ++i) {
                    // Indexes the callback's permissions parameter, which shadows the field, so
                    // each result pairs with the name the system returned.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        SmartARNativeExtension.log("accept permission : " + permissions[i]);
                    } else {
                        eventValue = "false";
                        SmartARNativeExtension.log("reject permission : " + permissions[i]);
                    }
                }

                finish();
                // In the induction case the computed grant value is dropped and only the induction
                // event is sent.
                if (needInductionPermission) {
                    SmartARNativeExtension.dispatchStatusEventAsync(AREvent.RESULT_REQUESTED_PERMISSIONS_INDUCTION_PERMISSION_EVENT);
                } else {
                    SmartARNativeExtension.dispatchStatusEventAsync(AREvent.RESULT_REQUESTED_PERMISSIONS_EVENT, eventValue);
                }
                break;
            }
        }
    }
}
