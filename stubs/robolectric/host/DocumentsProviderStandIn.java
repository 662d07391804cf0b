/*
 * Stand-in for the system's documents provider, where the document picker creates and opens
 * documents. Robolectric has none. A document "primary:Dir/name" is the file Dir/name under this
 * app's cache folder documents/; it serves the display name, reading and writing, and
 * DocumentsContract.deleteDocument.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class DocumentsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static Uri uri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    public File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return new File(getContext().getCacheDir(), "documents/" + id.substring(id.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the projection and gives only the display-name column, unlike the system
        // documents provider, which returns the requested document columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {file(uri).getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the system documents provider reports the document's
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
