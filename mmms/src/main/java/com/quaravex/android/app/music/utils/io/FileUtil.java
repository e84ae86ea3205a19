/*
 * Static helpers that check whether external storage is mounted writable, create directory trees,
 * and test whether a path exists.
 */
package com.quaravex.android.app.music.utils.io;

import android.os.Environment;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
        // private ctr
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean ensureDirectoryExists(File dir) {
        // The mkdirs result is not used because it is false both on failure and when the directory
        // already exists. isDirectory decides the outcome instead.
        dir.mkdirs();
        boolean directoryExists = dir.isDirectory();
        if (!directoryExists) {
            Logger.warn(R.string.fileUtil_ensureDirectoryExists_failed, dir);
        }
        return directoryExists;
    }

    public static boolean checkFileExists(String filePath) {
        return new File(filePath).exists();
    }

}
