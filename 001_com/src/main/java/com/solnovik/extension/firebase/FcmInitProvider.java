/*
 * Content provider that initializes FirebaseApp at process start from the manifest meta-data keys
 * push_application_id and push_gcm_sender_id. It overrides onCreate without calling super, so the
 * parent provider's own setup does not run. A static flag is set only on success, so a later
 * onCreate in the same process skips the work.
 */
package com.solnovik.extension.firebase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.provider.FirebaseInitProvider;

public class FcmInitProvider extends FirebaseInitProvider{
	private final String TAG = "CS_FIP";

	private static boolean finished = false;

	@Override public boolean onCreate() {

		if (!finished) {
			String applicationID = "";
			String gcmSenderID   = "";

			try {
				Context context = getContext();
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				applicationID = info.metaData.getString("push_application_id");
				gcmSenderID   = info.metaData.getString("push_gcm_sender_id");
				// A missing application id aborts the setup. The sender id is not checked, and if
				// absent it reaches the builder as null.
				if (TextUtils.isEmpty(applicationID)) {
					Log.i(TAG, "FirebaseApp initialization unsuccessful by meta-data: missing application id");
					return false;
				}

			} catch (Exception e) {
				Log.i(TAG, "FirebaseApp initialization unsuccessful by meta-data. e:" + e);
				return false;
			}

			FirebaseOptions options = new FirebaseOptions.Builder()
					.setApplicationId(applicationID)
					.setGcmSenderId(gcmSenderID)
					.build();
			if (FirebaseApp.initializeApp(getContext(), options) == null) {
				Log.i(TAG, "FirebaseApp initialization unsuccessful");
			} else {
				finished = true;
				Log.i(TAG, "FirebaseApp initialization successful");
			}
		}
		// Returns false on every path, including success, so the result does not signal whether
		// initialization worked.
		return false;
	}
}
