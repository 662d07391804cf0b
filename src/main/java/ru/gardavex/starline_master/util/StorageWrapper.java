/*
 * Storage helpers that open the all-files-access settings page for this app, check whether that
 * access is granted, and turn a URI string into a path or display name. getFilePathFromUri uses
 * getExtensionByStringHandling to choose between taking the URI's path directly and asking the
 * content resolver for the file's display name.
 */
package ru.gardavex.starline_master.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class StorageWrapper {
    private static final String LOG_TAG = "StorageWrapper.java";

    public StorageWrapper() { }

    public void showSettings(Context ctx) {
        try {
            ctx.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName())));
        }
        catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Below Android 11 there is no all-files-access permission to check, so true is returned. On
     * later versions a throw from the check is logged and also leaves true.
     */
    public static boolean isAllFilesAccessEnabled(Context ctx) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                res = Environment.isExternalStorageManager();
            }
            catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
            }
        }
        return res;
    }

    public static String getFilePathFromUri(Context ctx, String sourceUriFile) {
        String result = "";
        String filePath = "";
        if (sourceUriFile == null || sourceUriFile.isEmpty())  return result;

        Uri uriFile = Uri.parse(sourceUriFile);
        // try to find extension
        String extension = getExtensionByStringHandling(sourceUriFile);
        // Without an extension the string is handled as a content URI whose name must come from
        // the resolver. A null cursor returns the input unchanged. An empty cursor makes getString
        // throw, the catch absorbs it, and the result stays empty. Only DISPLAY_NAME is read, so
        // the result is a file name, not a full path.
        if (extension == null || extension.isEmpty()) {
            // file path is not retrievable from Uri yet, need exact file name to create our file to be written
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(uriFile, null, null, null, null);
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    filePath = cursor.getString(nameIndex);
                } else {
                    filePath = sourceUriFile;
                }
                // Blocks the calling thread for 10 ms. An interrupt lands in the catch after
                // filePath is already set, so that value is still returned.
                TimeUnit.MILLISECONDS.sleep(10);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            result = filePath; // no need to listen to (filePath == null)
        }
        else {
            filePath = uriFile.getPath();
            result = filePath;
        }
        return result;
    }

    public static String getExtensionByStringHandling(String filename) {
        String result = "";
        if (filename != null) {
            int dotIndex = filename.lastIndexOf('.');
            int totalLength = filename.length();
            // Requires a dot after the first character with at most three characters following it.
            // For a.zip the length is 5 and the dot is at 1, so 5 - 1 = 4 < 5 gives .zip. For
            // a.jpeg, 6 - 1 = 5 fails and returns empty, as does .hidden with its dot at 0.
            if (dotIndex > 0 && totalLength - dotIndex < 5)  result = "." + filename.substring(dotIndex + 1);
        }
        return result; // no need to listen to (null)
    }
}
