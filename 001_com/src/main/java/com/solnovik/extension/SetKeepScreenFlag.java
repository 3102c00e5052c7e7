/*
 * Turns the window's keep-screen-on flag on or off from a boolean argument. It also records the
 * current activity for other classes in the extension to use.
 */
package com.solnovik.extension;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class SetKeepScreenFlag implements FREFunction {

	private static String TAG = "SetKeepScreenFlag";
	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		try {
			// Unboxed in the if below. A missing argument throws ArrayIndexOutOfBoundsException,
			// which none of the catches covers.
			Boolean on = args[0].getAsBool();
			Window window = Extension.context.getActivity().getWindow();
			// Extension.activity stays null until this function has run once. Until then,
			// FcmMessagingService posts nothing while a context exists.
			Extension.activity = Extension.context.getActivity();
			if (on) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			Log.d(TAG, "on : " + on);
		} catch (FREWrongThreadException e) {
			Log.d(TAG, "FREWrongThreadException : " + e);
		} catch (FREInvalidObjectException e) {
			Log.d(TAG, "FREInvalidObjectException : " + e);
		} catch (FRETypeMismatchException e) {
			Log.d(TAG, "FRETypeMismatchException : " + e);
		}
		return null;
	}
}
