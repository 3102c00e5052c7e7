/*
 * Unwraps ActionScript argument objects into Java values, passing on the runtime's exceptions for
 * a wrong type, an invalid object or a wrong thread.
 */
package com.solnovik.SmartARNativeExtension;

import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * Reads ActionScript arguments.
 */
public final class AneUtil {
    private AneUtil() {
    }

    public static boolean getBooleanFromFREObject(FREObject object)
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return object.getAsBool();
    }
}
