/*
 * Extension entry point that stores each newly created context in a static field so other classes
 * can reach it. log forwards messages as LOGGING status events and drops them while no context
 * exists.
 */
package com.solnovik.extension;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

	private static final String TAG = "Extension";

	public static ExtensionContext context;
	public static Activity activity;

	public FREContext createContext(String arg0) {
		Extension.context = new ExtensionContext();
		return Extension.context;
	}

	public void dispose() {
	}

	public void initialize() {
	}
	public static void log(String message) {
		if (context != null) {
			context.dispatchStatusEventAsync("LOGGING", message);
		}
	}
}
