/*
 * Extension entry point that keeps the most recently created ExtensionContext in a static field,
 * so activities and helpers can send status events to AIR without holding a context. log sends its
 * message under the "LOGGING" code. Both helpers do nothing while the field is null, as before
 * createContext or after dispose.
 */
package com.solnovik.SmartARNativeExtension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SmartARNativeExtension implements FREExtension {
    public static ExtensionContext context;

    public static String TAG = "SmartARNativeExtension";

    @Override
    public FREContext createContext(String extId) {
        context = new ExtensionContext();
        return context;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void dispose() {
    }

    public static void log(String message) {
        if (context != null) {
            context.dispatchStatusEventAsync("LOGGING", message);
        }
    }

    public static void dispatchStatusEventAsync(String type) {
        // Sends an empty message for events that carry no value.
        dispatchStatusEventAsync(type, "");
    }

    public static void dispatchStatusEventAsync(String type, String msg) {
        if (context != null) {
            context.dispatchStatusEventAsync(type, msg);
        }
    }
}
