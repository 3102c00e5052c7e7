/*
 * Logs the new Firebase instance-id token whenever it is refreshed. The token is only written to
 * the debug log and is not forwarded to the runtime.
 */
package com.solnovik.extension.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIDService extends FirebaseInstanceIdService {
	private final String TAG = "CS_FIIDS";
	// Overrides
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);
	}
}
