/*
 * Fetches the Google advertising id on a background AsyncTask and reports it only through status
 * events. call returns null at once. The task later dispatches ADVERTISING_ID_SUCCESS with the id,
 * or ADVERTISING_ID_FAIL with an empty string.
 */
package com.solnovik.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GetAdvertisingId implements FREFunction {

	private static String TAG = "GetAdvertisingId";
	private Context context;
	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		// Reads the static Extension.context rather than the freContext argument, so a context
		// must already have been created. The application context is kept in a field for use on
		// the background thread.
		context = Extension.context.getActivity().getApplicationContext();
		getAdId(freContext);
		return null;
	}

	@SuppressLint("StaticFieldLeak")
	private void getAdId(final FREContext freContext) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays empty whenever a listed exception is caught before the id is read, so the
				// fail event carries "".
				String msg = "";
				try {
					Log.d(TAG, "GetAdvertisingId");
					//Google Play開発者サービスのIDを取得
					AdvertisingIdClient.Info  adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					msg =  adInfo.getId();
					freContext.dispatchStatusEventAsync("ADVERTISING_ID_SUCCESS", msg);
					return msg;
				} catch (IOException e) {
					Log.d(TAG, "ERROR1 : " + e.getMessage());
				} catch (IllegalStateException e) {
					Log.d(TAG, "ERROR2 : " + e.toString());
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.d(TAG, "ERROR3 : " + e.getMessage());
				} catch (GooglePlayServicesRepairableException e) {
					Log.d(TAG, "ERROR4 : " + e.getMessage());
				} catch (NoClassDefFoundError e) {
					Log.d(TAG, "ERROR5 : " + e.getMessage());
				}
				Log.d(TAG, "doInBackground end" + msg);
				freContext.dispatchStatusEventAsync("ADVERTISING_ID_FAIL", msg);
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Only logs the result, because both events have already been dispatched from
				// doInBackground.
				Log.d(TAG, "msg : " + msg);
			};
		}.execute(null, null, null);
	}
}
