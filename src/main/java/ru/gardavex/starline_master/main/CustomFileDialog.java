/*
 * Wraps the system document picker for a caller that starts this activity for a result. onCreate
 * reads the mode, names and warning texts from intent extras and launches either
 * ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT, with a MIME type chosen from the extension.
 * onActivityResult takes a persistable grant on the returned URI. In create mode it copies the
 * temp file into the new document, then returns the URI string under "resultFilePath". For binary
 * types the created name must end with the extension; otherwise the document is deleted and a
 * warning dialog lets the user start creation again. The mode and the binary flag set before
 * launching the picker are read back when the result arrives.
 */
package ru.gardavex.starline_master.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Finishes with RESULT_OK plus the document URI, or with RESULT_CANCELED, which is also the
 * default when finish runs without setResult.
 */
public class CustomFileDialog extends Activity {
    private final String LOG_TAG = "CustomFileDialog.java";

    /**
     * These two values also serve as request codes for startActivityForResult, and they must match
     * the integer the caller puts in the dialogMode extra.
     */
    private final int DIALOG_CREATE_FILE = 1;  //  Create a document and copy the temp file into it
    private final int DIALOG_OPEN_FILE   = 2;  //  Open an existing document

    /**
     * Caller-supplied texts used only by showWarnMessage.
     */
    private String warnDialogTitle   = "";
    private String warnDialogMessage = "";
    private String warnDialogOk      = "";
    private String warnDialogCancel  = "";

    private String  currentExtension = "";
    private String  tempFilePath = "";
    private int     dialogMode = DIALOG_CREATE_FILE;
    /**
     * True only when the extension is not pdf, txt or zip; only then is the created document's
     * name checked.
     */
    private boolean isBinFile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogMode = DIALOG_CREATE_FILE;
        currentExtension = "";

        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to open or create, so the activity ends canceled at
        // once.
        if(extras == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        String fileName = (String)extras.get("fileName");
        tempFilePath = (String)extras.get("tempFilePath");
        // The value is unboxed to int, so the caller must always supply dialogMode.
        dialogMode = (Integer)extras.get("dialogMode");
        // Both openFile and createFile call equals on this value, so the extension extra must be
        // non-null.
        currentExtension = (String)extras.get("extension");

        // Text for warning dialog
        warnDialogTitle   = (String)extras.get("warnDialogTitle");
        warnDialogMessage = (String)extras.get("warnDialogMessage");
        warnDialogOk      = (String)extras.get("warnDialogOk");
        warnDialogCancel  = (String)extras.get("warnDialogCancel");

        // Any mode other than 1 or 2 ends the activity canceled without showing a picker.
        if(dialogMode == DIALOG_OPEN_FILE)
            openFile();
        else if(dialogMode == DIALOG_CREATE_FILE)
            createFile(fileName);
        else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        isBinFile = false;

        // Maps the extension to a MIME filter, so that an extension such as "bin" falls through to
        // application/octet-stream and is treated as binary.
        if(currentExtension.equals("pdf")) {
            intent.setType("application/pdf");
        }
        else if(currentExtension.equals("txt")) {
            intent.setType("text/plain");
        }
        else if(currentExtension.equals("zip")) {
            intent.setType("application/zip");
        }
        else {
            isBinFile = true;
            intent.setType("application/octet-stream");
        }

        // Requests read, write and persistable grants so onActivityResult can take a persistable
        // permission on the chosen URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, DIALOG_OPEN_FILE);
    }

    private void createFile(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        isBinFile = false;
        if(currentExtension.equals("pdf")) {
            intent.setType("application/pdf");
        }
        else if(currentExtension.equals("txt")) {
            intent.setType("text/plain");
        }
        else if(currentExtension.equals("zip")) {
            intent.setType("application/zip");
        }
        else {
            isBinFile = true;
            intent.setType("application/octet-stream");
        }

        // Add file extension
        String dialogFileName = fileName;
        // Appends the extension only when it is missing, so "config" with extension "bin" becomes
        // "config.bin" while "config.bin" stays the same.
        if (!fileName.endsWith("." + currentExtension)) {
            dialogFileName += "." + currentExtension;
        }

        // The title only suggests a name, and the provider or user may change it, which is why
        // binary results are checked afterwards.
        intent.putExtra(Intent.EXTRA_TITLE, dialogFileName);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, DIALOG_CREATE_FILE);
    }

    /**
     * Shown when a created binary document lacks the expected extension. OK reopens the create
     * dialog with the provider's name, or the requested one when the provider gives none, which
     * gets the extension appended. Cancel finishes with the default RESULT_CANCELED.
     */
    private void showWarnMessage(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(warnDialogTitle);
        builder.setMessage(warnDialogMessage + ": " + currentExtension);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(warnDialogOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                createFile(fileName);
            }
        });

        builder.setNeutralButton(warnDialogCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.show();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // A dismissed picker or missing data skips all work and falls to finish with the default
        // canceled result.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            final Uri inputUri = data.getData();
            // Only the read and write bits of the returned flags are kept, because
            // takePersistableUriPermission accepts only those; the grant lets the URI be used
            // after this activity ends.
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(inputUri, takeFlags);

            if(dialogMode == DIALOG_CREATE_FILE) {
                // Create new file and copy temp file content
                if(isBinFile) {
                    // Check file extension
                    String fileNameFromUri = "";
                    try {
                        String path = inputUri.getPath();
                        // For a path like "/document/primary:Download/cfg.bin", the text after ':'
                        // is "Download/cfg.bin" and its last segment is "cfg.bin". A path without
                        // ':' throws, the exception is swallowed, and the name stays empty.
                        String[] fileNamePaths = path.split(":");
                        fileNameFromUri = fileNamePaths[1];
                        int separatorPos = fileNameFromUri.lastIndexOf('/');
                        if(separatorPos != -1) {
                            fileNameFromUri = fileNameFromUri.substring(separatorPos + 1);
                        }
                    }
                    catch (Exception ex) {}

                    String ext = "." + currentExtension;
                    // Only when the path-derived name lacks the extension does the code ask the
                    // provider for its DISPLAY_NAME.
                    if(!fileNameFromUri.endsWith(ext)) {

                        String uriString = "";
                        Cursor cursor;
                        try {
                            cursor = getContentResolver().query(inputUri, null, null, null, null);
                            // With no cursor, the whole URI string is compared against the
                            // extension instead.
                            if(cursor == null) {
                                uriString = inputUri.toString();
                            }
                            else {
                                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                cursor.moveToFirst();
                                uriString = cursor.getString(nameIndex);
                                cursor.close();
                            }
                        }
                        catch (Exception ex) {
                        }

                        // If neither name ends with the extension, the misnamed document is
                        // deleted and the warning is shown. The early return keeps the activity
                        // open while the dialog waits.
                        if (!uriString.endsWith(ext)) {
                            try {
                                DocumentsContract.deleteDocument(getContentResolver(), inputUri);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The provider's name is offered first, so pressing OK reopens
                            // creation with it; otherwise the caller's original fileName extra is
                            // used.
                            if(uriString != null && uriString != "") {
                                showWarnMessage(uriString);
                            }
                            else {
                                showWarnMessage(getIntent().getStringExtra("fileName"));
                            }

                            return;
                        }
                    }
                }

                // Without the temp file there is nothing to copy, so the result is canceled.
                File srcFile = new File(tempFilePath);
                if (!srcFile.exists()) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                // Copies the file in 1 KB chunks until read returns -1; any exception during
                // opening or copying ends the activity canceled.
                try {
                    OutputStream dstFile = getContentResolver().openOutputStream(inputUri);
                    FileInputStream is = new FileInputStream(srcFile);

                    int length = 0;
                    byte buffer[] = new byte[1024];
                    while ((length = is.read(buffer)) > 0)
                    {
                        dstFile.write(buffer, 0, length);
                    }

                    is.close();
                    dstFile.close();
                } catch (Exception e) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
            }

            // Open mode reaches here directly, and create mode reaches here after a successful
            // copy; both return the URI string.
            Intent intent = new Intent();
            intent.putExtra("resultFilePath", inputUri.toString());
            setResult(RESULT_OK, intent);
        }

        finish();
    }
}
