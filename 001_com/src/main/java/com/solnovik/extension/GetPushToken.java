/*
 * Reads the current Firebase instance-id token and sends it to the runtime as a TOKEN_SUCCESS
 * status event. call returns null, so the token arrives only through the event.
 */
package com.solnovik.extension;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.iid.FirebaseInstanceId;

public class GetPushToken implements FREFunction {

	private final String TAG = "CS_GPT";

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		Log.e(TAG, "FirebaseInstanceId.getInstance() " + FirebaseInstanceId.getInstance());
		String token = FirebaseInstanceId.getInstance().getToken();
		freContext.dispatchStatusEventAsync("TOKEN_SUCCESS", token);
		return null;
	}
	private void getFirebaseToken() {}
}
