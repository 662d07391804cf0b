package ru.gardavex.starline_master;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import host.NativeSide;
import ru.gardavex.starline_master.main.MainActivity;

/**
 * The start, under Robolectric: another app hands the file named by -Dopen to MainActivity as a
 * VIEW intent, and this does the Qt side's part at start-up: checkPendingIntents(workingDir).
 * It prints what native openInputFile received. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void open() throws Exception {
        File source = new File(System.getProperty("open"));
        Context context = RuntimeEnvironment.getApplication();
        File shared = new File(context.getFilesDir(), source.getName());
        Files.copy(source.toPath(), shared.toPath());
        Uri uri = FileProvider.getUriForFile(context, TestHost.AUTHORITY, shared);
        // StatFs gets the free space of the disk that holds the file, in blocks of 4096 bytes.
        int blocks = (int) Math.min(source.getAbsoluteFile().getParentFile().getUsableSpace() / 4096, Integer.MAX_VALUE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);

        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_VIEW, uri));
        File workingDir = new File(context.getCacheDir(), "work");
        workingDir.mkdirs();
        activity.checkPendingIntents(workingDir.getPath());

        for (String path : NativeSide.openedFiles) {
            System.out.println("openInputFile: " + path + " (" + new File(path).length() + " bytes)");
        }
        for (int error : NativeSide.activityErrors) {
            System.out.println("showActivityError: " + error);
        }
    }
}
