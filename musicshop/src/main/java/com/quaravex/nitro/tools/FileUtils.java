package com.quaravex.nitro.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.DownloadRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class that handles all the actions regarding to files.
 */
public class FileUtils {

    /**
     * Checks if there is enough free space for a file of the given length.
     * The selected storage must have more than the required space (see {@link #calculateRequiredSpace(long, boolean)})
     * and the external storage directory must have more free space than the length itself.
     *
     * @param isSavedExternal True if saved external storage should be used; otherwise internal storage will be used.
     * @param length          Size of file.
     * @return True if both checks pass, false otherwise.
     */
    public static boolean hasEnoughSpace(final boolean isSavedExternal, final long length) {
        // Two separate checks. The selected storage must exceed the full requirement, including
        // overhead and the multiplier. The external storage directory must exceed the raw length,
        // whichever storage was selected.
        long requiredSpace = calculateRequiredSpace(length, isSavedExternal); //Minimun space where the file can be saved
        File storageDirectory = getStorageDirectory(isSavedExternal);
        long internalFreeSpace = storageDirectory != null ? getFreeSpaceBytes(storageDirectory) : 0;
        long externalFreeSpace = getFreeSpaceBytes(Environment.getExternalStorageDirectory());
        // Both comparisons are strict, so free space exactly equal to the requirement fails.
        return (internalFreeSpace > requiredSpace && externalFreeSpace > length);
    }

    /**
     * Return needed space for download data based on its length.
     * Needed space = initial memory space + article length * 3 (removable external storage) or * 4 (otherwise).
     *
     * @param articleLength   Length od data.
     * @param isSavedExternal True if saved external storage should be used; otherwise internal storage will be used.
     * @return needed space for storing data, 0 if the length is 0.
     */
    public static long calculateRequiredSpace(long articleLength, boolean isSavedExternal) {
        // A zero length needs no space at all, so the initial overhead is skipped as well.
        if (articleLength == 0) return 0;
        long initialSpace = getInitialMemorySpace();
        // The multiplier is 3 only when external storage was requested and removable storage is
        // mounted; otherwise it is 4. With an overhead of 100 and a length of 20, the result is
        // 160 or 180.
        int multiply = isSavedExternal && isExternalStorageMounted() ? 3 : 4;
        return initialSpace + articleLength * multiply;
    }

    /**
     * Return initial memory space based on SDK version
     *
     * @return initial memory space.
     */
    private static long getInitialMemorySpace() {
        // The value read here is added to byte lengths and compared with free bytes, so the
        // resource is treated as a byte count.
        long initialSpace;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= 19 && sdkVersion < 23) {
            initialSpace = getAppContext().getResources().getInteger(R.integer.initial_memory_space_pre_m);
        } else if (sdkVersion >= 23 && sdkVersion < 28) {
            initialSpace = getAppContext().getResources().getInteger(R.integer.initial_memory_space_pre_p);
        } else {
            initialSpace = getAppContext().getResources().getInteger(R.integer.initial_memory_space_pre_p);
        }
        return initialSpace;
    }

    /**
     * Deletes the fragment bundles directory in the cache directory.
     */
    public static void clearFragmentBundles() {
        File fragmentBundlesDirectory = new File(FileUtils.getCacheDirectory(), "fragment_bundles");
        deleteRecursively(fragmentBundlesDirectory);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Returns the object File based on the download request information
     *
     * @param request Request from which the File should be resolved
     * @return File or null if there is no enough information in the request object
     */
    public static File resolveDownloadFile(DownloadRequest request) {
        if (request == null) {
            return null;
        }

        // A non-empty destination path wins over the article id and extension.
        if (!TextUtils.isEmpty(request.getDestinationFilePath())) {
            if (request.getDestinationFilePath() != null) {
                // The extension is the text after the last dot, so "a.b.zip" gives "zip". A path
                // with no dot skips the zip handling.
                String[] split = request.getDestinationFilePath().split("\\.");

                if (split.length > 1) {
                    String extension = split[split.length - 1];

                    // Zip paths that contain "Music/" are moved under the app's external Music
                    // directory. For example, ".../Music/album/a.zip" is cut to
                    // "Music/album/a.zip" and then to "/album/a.zip". The result is appended to
                    // the external Music directory. Other zip paths are kept as given.
                    int start = request.getDestinationFilePath().indexOf("Music/");
                    if (extension.equals(DownloadRequest.FileExtension.ZIP.toString()) && start >= 0) {
                        File externalFilesDir = FileUtils.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);

                        String cutDirectory = request.getDestinationFilePath().substring(start);
                        // Only the leading "Music" is removed from the remainder.
                        cutDirectory = cutDirectory.substring("Music".length());

                        return createFileAndParents(externalFilesDir + cutDirectory);
                    }
                }
            }

            return createFileAndParents(request.getDestinationFilePath());
        } else {
            // An empty or null destination falls back to the article id and extension in the
            // selected storage directory.
            return getArticleFile(request.getArticleId(), request.getFileExtension(), request.isSavedExternal());
        }
    }

    /**
     * Get article file
     *
     * @param articleId     id as string value.
     * @param fileExtension extension of article file as {@link DownloadRequest.FileExtension}
     * @param external      True if file is saved in external directory
     * @return File object
     */
    public static File getArticleFile(String articleId, DownloadRequest.FileExtension fileExtension, boolean external) {
        // A null extension gives the literal suffix "null", for example "42.null".
        return new File(getStorageDirectory(external), String.format("%s.%s", articleId, fileExtension != null ? fileExtension.toString() : "null"));
    }


    /**
     * This method creates a file on the passed filepath and creates it's parents if needed
     *
     * @param filepath path of the file
     * @return new File
     */
    public static File createFileAndParents(String filepath) {
        // Only the parent directories are created; the file itself is not. Callers get a path that
        // may not exist yet, and parents are touched only when the file is missing.
        File file = new File(filepath);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
        }
        return file;
    }

    /**
     * Get application context
     *
     * @return application context
     */
    public static Context getAppContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Returns the cache directory object from the application context.
     *
     * @return cache directory of the application.
     */
    public static File getCacheDirectory() {
        return getAppContext().getCacheDir();
    }

    /**
     * Returns the storage directory object from the application context.
     *
     * @param isSavedExternal True if saved external storage should be used; otherwise internal storage will be used.
     * @return storage directory of the application.
     */
    public static File getStorageDirectory(boolean isSavedExternal) {
        // getExternalFilesDir may return null when shared storage is unavailable.
        return isSavedExternal ? getAppContext().getExternalFilesDir(null) : getAppContext().getFilesDir();
    }

    /**
     * Returns free space in bytes, for the selected folder.
     *
     * @param storage Folder for which free space should be get.
     * @return long
     */
    public static long getFreeSpaceBytes(File storage) {
        return storage.getFreeSpace();
    }

    /**
     * Reads the file and writes it to a string
     *
     * @param file The path to file
     */
    public static String readFileAsString(String file) {
        // Each line is followed by the platform separator, so the result always ends with one and
        // the original line endings are replaced. The default charset is used. A failure part-way
        // returns whatever was read so far, which is empty if the file could not be opened.
        StringBuilder sb = new StringBuilder();
        InputStream stream = null;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;

        try {
            stream = new FileInputStream(new File(file));
            inputStreamReader = new InputStreamReader(stream);
            reader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }

        } catch (Exception e) {
            NitroLogger.logError("Reading file failed with: " + e.getMessage());
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                NitroLogger.logError(e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * Reads the file from assets and writes it to a string
     *
     * @param file The path to file
     */
    public static String readAssetAsString(String file) {
        StringBuilder sb = new StringBuilder();
        InputStream stream = null;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;

        try {
            // Works like readFileAsString, but reads from the app's assets.
            stream = getAppContext().getResources().getAssets().open(file, AssetManager.ACCESS_UNKNOWN);
            inputStreamReader = new InputStreamReader(stream);
            reader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }

        } catch (Exception e) {
            NitroLogger.logError("Reading file failed with: " + e.getMessage());
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                NitroLogger.logError(e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * Write string into application's cache directory
     *
     * @param filename          name for file
     * @param content           content to write into the file
     * @param subCacheDirectory optional name for sub directory in the cache directory
     * @return absolute path of the written file, or null if writing failed
     */
    public static String saveStringToCache(String filename, String content, String subCacheDirectory) {
        File fileLocation = null;
        File cacheDir = FileUtils.getCacheDirectory();

        try {
            File tempDir = cacheDir;
            // mkdir creates a single level, so a nested subdirectory name needs its parent to
            // exist already.
            if (subCacheDirectory != null) {
                tempDir = new File(cacheDir, subCacheDirectory);
            }
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            fileLocation = new File(tempDir, filename);
            // Deleting first means the append-mode stream below starts from an empty file, not
            // from earlier content.
            if (fileLocation.exists()) {
                fileLocation.delete();
            }
            FileOutputStream writer = new FileOutputStream(fileLocation, true);
            // The content is written as bytes in the default charset. A null content is not caught
            // here.
            try {
                writer.write(content.getBytes());
            } finally {
                writer.close();
            }
            return fileLocation.getAbsolutePath();
        } catch (FileNotFoundException e) {
            NitroLogger.logError("Saving file to cache failed with: " + e.getMessage());
        } catch (IOException e) {
            NitroLogger.logError("Saving file to cache failed with: " + e.getMessage());
        }
        return null;
    }

    /**
     * Checks the external storage state.
     *
     * @return True if the external storage is mounted and removable.
     */
    public static boolean isExternalStorageMounted() {
        // This is true only for mounted removable storage. Mounted but non-removable storage
        // returns false, so calculateRequiredSpace then uses the multiplier 4.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                Environment.isExternalStorageRemovable();
    }
}
