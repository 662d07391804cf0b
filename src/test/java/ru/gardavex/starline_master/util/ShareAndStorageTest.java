/*
 * Tests ShareUtils.sendFile and StorageWrapper with a running MainActivity. sendFile returns false
 * while no activity handles ACTION_CHOOSER, so a chooser is registered first. Each file must then
 * be offered as the FileProvider content URI in an ACTION_SEND intent, with read permission
 * granted and a MIME type chosen by extension. The storage test covers extension parsing, names
 * and paths taken from provider URIs, and the all-files-access check through AppOpsManager.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import ru.gardavex.starline_master.TestHost;
import ru.gardavex.starline_master.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareAndStorageTest {

    /**
     * Writes a one-byte file, creating parent directories as needed.
     */
    private static File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {7});
        return file;
    }

    @Test
    public void sendFileOffersContentUriThroughChooser() throws Exception {
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN));
        File bin = write(activity.getFilesDir(), "fw.bin");
        // With no chooser activity registered yet, sendFile returns false.
        assertFalse(ShareUtils.sendFile(bin.getPath(), "Share"));

        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        String[][] cases = {
                {bin.getPath(), "application/octet-stream"},
                {write(Environment.getExternalStorageDirectory(), "logs.zip").getPath(), "application/zip"},
                {write(activity.getFilesDir(), "notes.txt").getPath(), "*/*"}};
        for (String[] c : cases) {
            assertTrue(ShareUtils.sendFile(c[0], "Share"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, started.getAction());
            Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(c[1], send.getType());
            assertEquals(FileProvider.getUriForFile(activity, TestHost.AUTHORITY, new File(c[0])),
                    send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // /proc/version lies outside the app and external storage directories, and sendFile
        // returns false for it.
        assertFalse(ShareUtils.sendFile("/proc/version", "Share"));
    }

    @Test
    public void storageNamesPathsAndAllFilesAccess() throws Exception {
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN));
        // Only fw.bin yields an extension; "photo.jpeg" and a name with no dot both give the empty
        // string.
        assertEquals(".bin", StorageWrapper.getExtensionByStringHandling("fw.bin"));
        assertEquals("", StorageWrapper.getExtensionByStringHandling("photo.jpeg"));
        assertEquals("", StorageWrapper.getExtensionByStringHandling("firmware"));

        Uri named = FileProvider.getUriForFile(activity, TestHost.AUTHORITY, write(activity.getFilesDir(), "firmware"));
        // A file without an extension comes back as its bare name, while fw.bin comes back as the
        // path /files/fw.bin.
        assertEquals("firmware", StorageWrapper.getFilePathFromUri(activity, named.toString()));
        Uri withExtension = FileProvider.getUriForFile(activity, TestHost.AUTHORITY, write(activity.getFilesDir(), "fw.bin"));
        assertEquals("/files/fw.bin", StorageWrapper.getFilePathFromUri(activity, withExtension.toString()));

        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // The same app op is set to IGNORED and then ALLOWED, and isAllFilesAccessEnabled must
        // follow it from false to true.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(StorageWrapper.isAllFilesAccessEnabled(activity));
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(StorageWrapper.isAllFilesAccessEnabled(activity));

        new StorageWrapper().showSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent targets this app through a "package:" URI carrying the package name.
        assertEquals("package:ru.gardavex.starline_master", settings.getDataString());
    }
}
