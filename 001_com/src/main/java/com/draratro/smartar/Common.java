/*
 * Reads a named asset from the app's AssetManager into a byte array and returns null when opening
 * or reading throws an IOException.
 */
package com.draratro.smartar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

final class Common {
    public static byte[] loadAssets(Context context, String szAsset) {
        AssetManager am = context.getAssets();
        byte[] work = null;
        try {
            InputStream is = am.open(szAsset);
            // The stream's available() count is passed as the expected length to read.
            work = Streams.readAndClose(is, is.available());
        } catch (IOException e) {}
        return work;
    }
}
