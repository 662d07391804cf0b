/*
 * Shares a file from the Qt activity through the system chooser. sendFile turns the given path
 * into a shareable URI and picks a MIME type. It then builds an ACTION_SEND intent that carries
 * the URI with read permission and passes it to createCustomChooserAndStartActivity. That method
 * wraps the intent in a chooser and starts it only if some activity can handle it. sendFile checks
 * QtNative.activity() for null before any of this starts.
 */
package ru.gardavex.starline_master.util;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import org.qtproject.qt5.android.QtNative;

public class ShareUtils {
    private static final String LOG_TAG = "ShareUtils.java";
    /**
     * FileProvider authority used to turn plain file paths into content URIs. getUriForFile
     * accepts it only if it matches a provider declared by the app.
     */
    private static String AUTHORITY = "ru.gardavex.starline_master.fileprovider";


    protected ShareUtils() {
    }

    /**
     * Returns false without starting anything when no activity resolves the chooser. This method
     * does not check QtNative.activity() for null itself.
     */
    public static boolean createCustomChooserAndStartActivity(Intent intentForShare, String windowTitle, Uri fileUri) {
        Intent shareIntent = Intent.createChooser(intentForShare, windowTitle);

        if (shareIntent.resolveActivity(QtNative.activity().getPackageManager()) != null) {
            QtNative.activity().startActivity(shareIntent);
            return true;
        } else {
            Log.w(LOG_TAG, "Chooser Intent not resolved. Should never happen");
            return false;
        }
    }

    public static boolean sendFile(String urlOfFile, String windowTitle) {
        if (QtNative.activity() == null) {
            Log.w(LOG_TAG, "Main Activity is null!");
            return false;
        }

        Intent resultIntent = ShareCompat.IntentBuilder.from(QtNative.activity()).getIntent();
        resultIntent.setAction(Intent.ACTION_SEND);

        Uri localFileUri = null;
        boolean isContentUriScheme = false;
        // On Android 11 and later the path is first tried as a URI. A query that returns a cursor
        // marks it as a content URI to share unchanged. The cursor is closed at once because only
        // its existence matters. A null cursor or a throw falls through to the FileProvider
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            localFileUri = Uri.parse(urlOfFile);
            try {
                Cursor returnCursor = QtNative.activity().getContentResolver().query(localFileUri, null, null, null, null);
                isContentUriScheme = (returnCursor != null);
                if (returnCursor != null) {
                    returnCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isContentUriScheme){
            try {
                // A path outside the roots the provider exposes makes getUriForFile throw
                // IllegalArgumentException, which ends the share with false.
                File localFileToShare = new File(urlOfFile);
                localFileUri = FileProvider.getUriForFile(QtNative.activity(), AUTHORITY, localFileToShare);
            } catch (IllegalArgumentException e){
                Log.w(LOG_TAG, "SendFile - cannot be shared: " + urlOfFile);
                e.printStackTrace();
                return false;
            }
        }

        Log.d(LOG_TAG, "SendFile: " + localFileUri.toString() );

        //try with mime types first
        String mimeType = getMimeType(urlOfFile);
        // getMimeType returns an empty string only for a null or empty path, so the resolver
        // lookup below runs only then. Any other path gets its type from its ending.
        if (mimeType != null && !mimeType.isEmpty()){
            Log.d(LOG_TAG, "SendFile mimeType: " + mimeType);
        }
        else{
            //for files without extensions:
            //getContentResolver renders ContentProvider to get file metadata and return file mime type that shared
            mimeType = QtNative.activity().getContentResolver().getType(localFileUri);
            Log.d(LOG_TAG, "SendFile guessed mimeType:" + mimeType);
        }

        resultIntent.setType(mimeType);
        resultIntent.putExtra(Intent.EXTRA_STREAM, localFileUri);
        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //need to "force" read permission to content

        return createCustomChooserAndStartActivity(resultIntent, windowTitle, localFileUri);
    }

    private static String getMimeType (String sourceFile) {
        String result = "";
        String mimeType = result;
        if (sourceFile == null || sourceFile.isEmpty())  return result;

        if (sourceFile.endsWith(".bin")) {
            mimeType = "application/octet-stream"; //for .bin
        } else if (sourceFile.endsWith(".zip")) {
            mimeType = "application/zip"; //for .zip
        } else {
            mimeType = "*/*"; //any type, chooser will show up
        }

        return mimeType;
    }
}
