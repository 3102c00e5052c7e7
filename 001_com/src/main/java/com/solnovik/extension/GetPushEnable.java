/*
 * Reports whether the app's notifications are enabled, as a PUSH_ENABLE status event carrying
 * "true" or "false", and returns null. The app context comes from the static Extension.context,
 * not from the passed context.
 */
package com.solnovik.extension;

import android.support.v4.app.NotificationManagerCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetPushEnable implements FREFunction {

	private static String TAG = "CS_GPE";
	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(Extension.context.getActivity().getApplicationContext());

		boolean isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();

		freContext.dispatchStatusEventAsync("PUSH_ENABLE", isNotificationEnabled ? "true" : "false");

		return null;
	}
}
