/*
 * Tests how MainActivity hands files from VIEW and SEND intents to NativeSide. setUp gives every
 * test a fresh start, free space, a shared fw.bin exposed through FileProvider, and a working
 * directory holding a subdirectory and a stale file. A file from the launch intent must wait until
 * checkPendingIntents supplies the working directory and is then copied there. Later intents go
 * straight through, too little space is reported as an error, and below Android 11 the path is
 * read from the URI itself.
 */
package ru.gardavex.starline_master.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.NativeSide;
import ru.gardavex.starline_master.TestHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] content = "firmware image".getBytes();
    private File workingDir;
    private Uri fileUri;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // setFreeSpace registers the same count as total, free and available blocks; 1000 blocks
        // leaves room for the 14-byte content.
        setFreeSpace(1000);
        File shared = new File(context.getFilesDir(), "shared/fw.bin");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), content);
        fileUri = FileProvider.getUriForFile(context, TestHost.AUTHORITY, shared);
        workingDir = new File(context.getCacheDir(), "work");
        // The keep subdirectory and old.bin let the first test check which working-directory
        // entries survive opening a file.
        new File(workingDir, "keep").mkdirs();
        Files.write(new File(workingDir, "old.bin").toPath(), content);
    }

    private void setFreeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    @Test
    public void viewIntentWaitsForWorkingDirThenOpensCopy() throws Exception {
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_VIEW, fileUri));
        // Start-up alone sets FLAG_KEEP_SCREEN_ON but opens nothing, because no working directory
        // is known yet.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(NativeSide.openedFiles.isEmpty());

        activity.checkPendingIntents(workingDir.getPath());

        File copy = new File(workingDir, "fw.bin");
        assertEquals(List.of(copy.getPath()), NativeSide.openedFiles);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // The copy replaces the stale file old.bin, while the keep directory is left in place.
        assertFalse(new File(workingDir, "old.bin").exists());
        assertTrue(new File(workingDir, "keep").isDirectory());
    }

    @Test
    public void sendIntentAfterStartGoesStraightThroughAndOtherActionsAreIgnored() {
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN));
        // ACTION_MAIN leaves nothing pending, so this call neither opens a file nor reports an
        // error.
        activity.checkPendingIntents(workingDir.getPath());
        assertTrue(NativeSide.openedFiles.isEmpty());
        assertTrue(NativeSide.activityErrors.isEmpty());

        // Once the working directory is known, a SEND intent's EXTRA_STREAM file is copied and
        // opened at once.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fileUri));

        assertEquals(List.of(new File(workingDir, "fw.bin").getPath()), NativeSide.openedFiles);
    }

    @Test
    public void fileLargerThanFreeSpaceIsRefused() {
        // Zero free blocks make any non-empty file too large.
        setFreeSpace(0);
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_VIEW, fileUri));
        activity.checkPendingIntents(workingDir.getPath());

        // The one recorded error is MainActivity.activityError, which is -1.
        assertEquals(Arrays.asList(MainActivity.activityError), NativeSide.activityErrors);
        assertEquals(-1, MainActivity.activityError);
        assertTrue(NativeSide.openedFiles.isEmpty());
    }

    @Test
    public void belowAndroid11ThePathIsTakenFromTheUri() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q by reflection and restored in finally, because the static value
        // would otherwise carry over into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            MainActivity activity = TestHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/fw.frc")));
            activity.checkPendingIntents(workingDir.getPath());
            // An encoded raw: document id yields the path after the prefix. A downloads media URI
            // maps to /storage/emulated/0 plus its last segment.
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/document/"
                    + Uri.encode("raw:/storage/emulated/0/Download/a.bin"))));
            activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://downloads/media/b.bin")));

            assertEquals(List.of("/sdcard/fw.frc", "/storage/emulated/0/Download/a.bin",
                    "/storage/emulated/0/b.bin"), NativeSide.openedFiles);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
