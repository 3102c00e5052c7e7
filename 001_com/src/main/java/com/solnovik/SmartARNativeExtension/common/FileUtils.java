package com.solnovik.SmartARNativeExtension.common;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where recordings go: a folder named DIR_NAME in a shared external storage directory.
 */
public final class FileUtils {
    /**
     * The folder's name; its user sets it before asking for a file.
     */
    public static String DIR_NAME;

    private FileUtils() {
    }

    /**
     * A new file named by the current time in DIR_NAME under the shared directory of the given
     * type (for example Environment.DIRECTORY_MOVIES), or null when that folder can't be written.
     */
    public static File getCaptureFile(String type, String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), DIR_NAME);
        dir.mkdirs();
        if (!dir.canWrite()) {
            return null;
        }
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH).format(new Date());
        return new File(dir, name + ext);
    }
}
