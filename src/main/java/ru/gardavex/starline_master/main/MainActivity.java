/*
 * Qt host activity that takes file intents from other apps (VIEW and SEND), turns their URI into a
 * local file path and passes it to the native openInputFile. Intents that arrive before
 * checkPendingIntents has run are only flagged as pending in static fields, and
 * checkPendingIntents processes them once it has stored the working directory. On Android R and
 * later, and as a fallback for some URIs on older versions, the content is copied into the working
 * directory after size checks. A failed size check is reported through showActivityError.
 * Destroying the activity exits the whole process.
 */
package ru.gardavex.starline_master.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {

   /**
    * These flags are static, so they persist across activity instances for the life of the
    * process.
    */
   public static boolean hasInstance = false;
   public static boolean isInitialized = false;
   public static boolean isIntentPending = false;

   /**
    * Stored in activityError when the reported file size exceeds the free space or the 100 MB cap.
    */
   public final int ERROR_DISK_SIZE = -1;

   private final String LOG_TAG = "MainActivity.java";
   private final long maxFileSize = 100 * 1024 * 1024; // 100 MB

   /**
    * Zero means no error. processIntent clears it before each intent and passes any non-zero value
    * to showActivityError.
    */
   public static int activityError = 0;  // cannot open input file

   /**
    * Set by checkPendingIntents. createTempCopyFile deletes plain files here and writes its copies
    * here, so it must be set before any copy is made.
    */
   public static String workingDirPath;  // Working directory

   @Override
   public void onCreate (Bundle savedInstanceState)  {
      super.onCreate (savedInstanceState);
      Log.d(LOG_TAG, "Create MainActivity");

      // A second creation in the same process calls onDestroy, which exits the process.
      if(hasInstance) {
         onDestroy();
         return;
      }

      hasInstance = true;
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      Intent intent = getIntent();
      if (intent != null) {
         String action = intent.getAction();
         // Only an intent that carries an action is flagged; processing waits for
         // checkPendingIntents.
         if (action != null) {
            setIntent (intent);
            Log.d (LOG_TAG, "Input Action - " + action);
            isIntentPending = true;
         }
      }
   }

   @Override
   public void onDestroy () {
      Log.d(LOG_TAG, "MainActivity destroy");
      // Exiting here ends the process, so the static flags start fresh on the next launch.
      System.exit(0);
   }

   public void exitActivity() {
      Log.d(LOG_TAG, "Exit MainActivity");
      System.exit(0);
   }

   @Override
   public void onNewIntent (Intent intent) {
      super.onNewIntent (intent);
      Log.d (LOG_TAG, "Detected new intent");

      // Replaces the stored intent so processIntent reads this newest one through getIntent.
      setIntent(intent);
      Log.d(LOG_TAG, "File intent detected: "
              + " Action - " + intent.getAction()
              + ", Data - " + intent.getDataString()
              + ", MimeType - " + intent.getType()
              + ", Scheme - " + intent.getScheme());

      // Once checkPendingIntents has run, intents are handled immediately; before that they wait.
      if(isInitialized) {
         processIntent();
      }
      else {
         isIntentPending = true;
      }
   }

   // Check pending Intents
   public void checkPendingIntents(String dirPath) {
      // Sets initialization before processing the pending intent, so later onNewIntent calls are
      // handled at once.
      workingDirPath = dirPath;
      Log.d(LOG_TAG, "Working directory - " + workingDirPath);

      isInitialized = true;
      Log.d(LOG_TAG, "Allow load start file");
      if(isIntentPending && getIntent() != null) {
         isIntentPending = false;
         processIntent();
      }
   }

   private void processIntent() {
      Log.d(LOG_TAG, "Start ProcessIntent");

      String actionIntent = getIntent().getAction();
      // Only VIEW and SEND are handled; any other action is logged and ignored.
      if(!actionIntent.equals("android.intent.action.VIEW")
              && !actionIntent.equals("android.intent.action.SEND")) {
         Log.d(LOG_TAG, "Intent unknown action - " + actionIntent);
         return;
      }

      // Cleared first so an error left from an earlier intent is not reported again.
      activityError = 0;

      String filePath = getRealFilePath();
      if(filePath != null && filePath != "") {
         Log.d(LOG_TAG, "Intent filePath - " + filePath);

         openInputFile(filePath);
      }
      else {
         Log.d(LOG_TAG, "FilePath is NULL ");

         // An error is shown only when a copy step set a code; an unresolvable URI alone shows
         // nothing.
         if(activityError != 0)
            showActivityError(activityError); // cannot open input file
      }
   }

   private String getRealFilePath() {
      Uri uri = null;
      String filePath = null;
      ContentResolver cr = getContentResolver();

      // VIEW carries the URI as intent data, while SEND carries it in EXTRA_STREAM.
      if (getIntent().getAction().equals("android.intent.action.VIEW"))
      {
         uri = getIntent().getData();
      }
      else if (getIntent().getAction().equals("android.intent.action.SEND"))
      {
         final Bundle bundle = getIntent().getExtras();
         uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
      }

      if(uri == null) {
         Log.d(LOG_TAG, "Not found uri");
         return null;
      }

      Log.d(LOG_TAG, "Get real file path");
      // On API 30 (R) and newer, the content is always copied and the path of that copy is
      // returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         filePath = createTempCopyFile(uri);
      }
      else {
         String urlStr = uri.toString();

         if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Ask the content provider for the file path
            Cursor cursor = null;
            // Older versions ask the provider for the DATA column; a failure is logged and leaves
            // filePath null.
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            try {
               cursor = cr.query(uri, projection, null, null, null);
               if (cursor != null && cursor.moveToFirst()) {
                  int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                  filePath = cursor.getString(columnIndex);
               }
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               if (cursor != null) {
                  cursor.close();
               }
            }
         } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // Plain file link
            filePath = uri.getPath();
         }

         if (filePath == null) {
            // This fallback applies only to URI strings containing .slc, .bin or .frc. For
            // example, the path "/media/x/a.bin" becomes "/storage/emulated/0/x/a.bin", and that
            // path is returned from "/storage" onward.
            if (urlStr.contains(".slc") || urlStr.contains(".bin") || urlStr.contains(".frc")) {
               String path = uri.getPath();
               if (path.contains("/media")) {
                  path = path.replace("/media", "/storage/emulated/0");
               }
               if (path.contains("/storage")) {
                  filePath = path.substring(path.indexOf("/storage"), path.length());
               } else {
                  // Fall back to a copy in the working directory
                  filePath = createTempCopyFile(uri);
               }
            }
         }
      }

      if(filePath != null) {
         Log.d(LOG_TAG, "Result FILE PATH ---->" + filePath);
      }

      return filePath;
   }

   /**
    * Returns the path of the copy, or null when opening, the size check or copying fails.
    */
   public String createTempCopyFile(Uri uri) {
      String copyPath = null;
      final ContentResolver resolver = getContentResolver();
      InputStream input = null;
      try {
         input = resolver.openInputStream(uri);

         if (input != null) {
            String fileName = getContentName(resolver, uri);
            if (fileName != null) {
               // Keep only the last path segment of the provider's name
               fileName = new File(fileName).getName();
            }
            if (input != null) {
               // Deletes every plain file in the working directory but leaves subdirectories, so
               // only the latest copy remains. If the directory cannot be listed, the exception is
               // caught below and null is returned.
               final File path = new File(workingDirPath);
               File[] files = path.listFiles();
               for (File file : files) {
                  if (file.isFile()) {
                     file.delete();
                  }
               }

               Log.d(LOG_TAG, "Create temp file");

               // Check available space in external storage
               StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
               long availableBlocks = statFs.getAvailableBlocksLong();
               long blockSize = statFs.getBlockSizeLong();
               // Free bytes are blocks times block size, so 1000 blocks of 4096 bytes give
               // 4,096,000 bytes.
               long availableSize = availableBlocks * blockSize;
               Log.d(LOG_TAG, "Available space in device - " + Long.toString(availableSize));

               final long requiredSpace = getRealSizeFromUri(uri);
               Log.d(LOG_TAG, "Necessary space for file - " + requiredSpace);
               // The copy is refused when the size exceeds free space or 104,857,600 bytes;
               // copyPath then stays null and the -1 code reaches showActivityError.
               if (requiredSpace > availableSize || requiredSpace > maxFileSize) {
                  Log.d(LOG_TAG, "Not enough disk space!");
                  activityError = ERROR_DISK_SIZE;
               } else {
                  copyPath = workingDirPath + "/" + fileName;
                  final File inputFile = new File(copyPath);

                  Log.d(LOG_TAG, "Create temp file - " + copyPath);
                  FileOutputStream output = new FileOutputStream(inputFile);
                  try {
                     int length = 0;
                     byte buffer[] = new byte[1024];
                     // Output is closed in the finally block even if a write fails, and the input
                     // stream is closed in the outer finally block.
                     while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                     }
                  } finally {
                     output.close();
                  }
               }
            }
         }
      }
      catch (FileNotFoundException fnfe) {
         fnfe.printStackTrace();
         copyPath = null;
      }
      catch (IOException ioe) {
         ioe.printStackTrace();
         copyPath = null;
      }
      catch (Exception e) {
         e.printStackTrace();
         copyPath = null;
      }
      finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               // Ignore.
            }
         }
      }

      return copyPath;
   }

   public String getContentName(ContentResolver resolver, Uri uri){
      // A null projection returns all columns. The method gives the first row's DISPLAY_NAME, or
      // null when the provider has no such column.
      Cursor cursor = resolver.query(uri, null, null, null, null);
      try {
         cursor.moveToFirst();
         int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
         if (nameIndex >= 0) {
            return cursor.getString(nameIndex);
         } else {
            return null;
         }
      } finally {
         cursor.close();
      }
   }

   /**
    * Reads the SIZE column as text and parses it in base 10, so "2048" gives 2048. Any exception
    * propagates to createTempCopyFile, which catches it and returns null.
    */
   private long getRealSizeFromUri(Uri uri) {
      Cursor returnCursor = null;
      try {
         String[] projection = {OpenableColumns.SIZE};
         returnCursor = getContentResolver().query(uri, projection,null,null, null);
         int sizeIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
         returnCursor.moveToFirst();
         String sizeText = returnCursor.getString(sizeIndex);
         return Long.parseLong(sizeText, 10);
      } finally {
         if (returnCursor != null) {
            returnCursor.close();
         }
      }
   }

   /**
    * Native entry points called with the resolved path or a non-zero error code.
    */
   public static native void openInputFile(String filePath);
   public static native void showActivityError(int error);

}
