/*
 * Tests CustomFileDialog by starting it with the extras it reads, taking the picker intent it
 * launches, and feeding a picker result back through the shadow activity. Mode 1 saves: the picker
 * must be ACTION_CREATE_DOCUMENT, and the temp file's bytes must end up in the created document.
 * Mode 2 opens with ACTION_OPEN_DOCUMENT and returns the chosen URI. Mode 3 cancels at once.
 * Results come back as the resultFilePath string extra.
 */
package ru.gardavex.starline_master.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import host.DocumentsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomFileDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The activity is only created, so the picker launch checked by each test has to happen in
     * onCreate.
     */
    private CustomFileDialog open(int mode, String extension, String tempFilePath) {
        Intent intent = new Intent(context, CustomFileDialog.class)
                .putExtra("fileName", "report")
                .putExtra("tempFilePath", tempFilePath)
                .putExtra("dialogMode", mode)
                .putExtra("extension", extension)
                .putExtra("warnDialogTitle", "Wrong name")
                .putExtra("warnDialogMessage", "The name must end in")
                .putExtra("warnDialogOk", "OK")
                .putExtra("warnDialogCancel", "Cancel");
        return Robolectric.buildActivity(CustomFileDialog.class, intent).create().get();
    }

    @Test
    public void saveCopiesTempFileIntoCreatedDocument() throws Exception {
        // Registers the provider under its authority, so documents written to URIs from
        // DocumentsProviderStandIn.uri can be read back through documents.file.
        DocumentsProviderStandIn documents = Robolectric.setupContentProvider(
                DocumentsProviderStandIn.class, DocumentsProviderStandIn.AUTHORITY);
        File temp = new File(context.getCacheDir(), "report.tmp");
        Files.write(temp.toPath(), new byte[] {1, 2, 3});

        CustomFileDialog dialog = open(1, "bin", temp.getPath());
        ShadowActivity shadow = shadowOf(dialog);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested title joins the fileName and extension extras: "report" and "bin" give
        // "report.bin".
        assertEquals("report.bin", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", picker.getType());

        Uri document = DocumentsProviderStandIn.uri("Download/report.bin");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(document.toString(), shadow.getResultIntent().getStringExtra("resultFilePath"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(documents.file(document).toPath()));

        // A second save run with the same temp file; this time the picker returns a document whose
        // name lacks the extension.
        dialog = open(1, "bin", temp.getPath());
        shadow = shadowOf(dialog);
        picker = shadow.getNextStartedActivityForResult().intent;
        Uri unsuitable = DocumentsProviderStandIn.uri("Download/report");
        // The document is created beforehand so the test can see the dialog delete it.
        File created = documents.file(unsuitable);
        created.getParentFile().mkdirs();
        assertTrue(created.createNewFile());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(unsuitable));

        // For a wrongly named document the dialog removes it, shows the warning message followed
        // by ": " and the extension, and stays open.
        assertFalse(created.exists());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("The name must end in: bin", shadowOf(warning).getMessage().toString());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void openReturnsChosenDocument() {
        // A null temp path is accepted in open mode, which only returns the chosen URI as a
        // string.
        CustomFileDialog dialog = open(2, "pdf", null);
        ShadowActivity shadow = shadowOf(dialog);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());

        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(chosen.toString(), shadow.getResultIntent().getStringExtra("resultFilePath"));
    }

    @Test
    public void cancelledPickOrUnknownModeCancels() {
        // Mode 3 is unknown: the activity sets RESULT_CANCELED and finishes during create without
        // starting a picker.
        CustomFileDialog dialog = open(3, "txt", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());

        dialog = open(2, "txt", null);
        ShadowActivity shadow = shadowOf(dialog);
        // A cancelled pick with no data intent is passed on as RESULT_CANCELED, and the activity
        // finishes.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(dialog.isFinishing());
    }
}
