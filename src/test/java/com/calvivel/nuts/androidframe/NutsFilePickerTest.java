/*
 * Exercises the app's ways of choosing files on Robolectric. The test calls NutsFilePicker and
 * takes the activity it started for a result. It answers that activity either directly with a uri,
 * or by building NutsFileDialog from the same intent and forwarding the dialog's result. It then
 * checks the path text the engine received. Open, save, cancel, folder and export requests run in
 * that order on one activity, each consuming the next started activity. A second test feeds
 * FileUtils and GetPathUtils uris from files, storage documents, a stub content provider and the
 * web, and checks the path, null or empty string returned.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** The file picker, its dialog, and the paths behind uris. */
@RunWith(RobolectricTestRunner.class)
public class NutsFilePickerTest {
    @Test
    public void pickersAnswerTheEngine() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        // The first app-specific external folder holds three entries: one matching file, one file
        // that the extension filter drops, and one subfolder.
        File folder = activity.getExternalFilesDirs(null)[0];
        File log = new File(folder, "trip.csv");
        // Three bytes are written, and the export step later checks for that length in the copy.
        Files.write(log.toPath(), "1,2".getBytes());
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "maps").mkdirs();

        // The system picker answers with a file uri.
        NutsFilePicker.showFileOpenChooser(new String[] {".csv"});
        ShadowActivity.IntentForResult system = shadowOf(activity).getNextStartedActivityForResult();
        // The uri is handed back as if the user had picked the file in the system picker, and the
        // engine must get its plain path.
        activity.onActivityResult(system.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
        assertTrue(NutsEngine.calls().contains("nutsFileSelectPath(\"" + log.getPath() + "\")"));

        // Without a file manager the dialog opens in the app's folder: folders first, filtered files.
        shadowOf(activity.getApplication()).checkActivities(true);
        NutsFilePicker.showFileOpenChooser(new String[] {".csv"});
        Launch.until(() -> true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog is built from the very intent the picker started, so it sees the folder and
        // filters chosen above.
        NutsFileDialog dialog = Robolectric.buildActivity(NutsFileDialog.class, request.intent).setup().get();
        ListView list = find(dialog, ListView.class);
        assertEquals("../ maps/ trip.csv", entries(list));
        // Position 2 in the list above is trip.csv.
        shadowOf(list).performItemClick(2);
        answer(activity, request, dialog);
        assertTrue(NutsEngine.calls().contains("nutsFileSelectPath(\"" + log.getPath() + "\")"));

        // Saving: a name typed in the dialog, in the folder given.
        NutsFilePicker.showSaveFileChooser(folder.getPath(), new String[] {".csv"});
        request = shadowOf(activity).getNextStartedActivityForResult();
        dialog = Robolectric.buildActivity(NutsFileDialog.class, request.intent).setup().get();
        // The typed name is joined to the folder passed to showSaveFileChooser, which gives
        // folder/new.csv.
        find(dialog, EditText.class).setText("new.csv");
        find(dialog, Button.class).performClick();
        answer(activity, request, dialog);
        assertTrue(NutsEngine.calls().contains("nutsFileSelectPath(\"" + new File(folder, "new.csv").getPath() + "\")"));

        // A cancelled dialog answers an empty path.
        NutsEngine.reset();
        NutsFilePicker.showSaveFileChooser(folder.getPath(), new String[0]);
        request = shadowOf(activity).getNextStartedActivityForResult();
        dialog = Robolectric.buildActivity(NutsFileDialog.class, request.intent).setup().get();
        // Finishing without setting a result leaves the cancelled result code, which the activity
        // turns into an empty path.
        dialog.finish();
        answer(activity, request, dialog);
        assertTrue(NutsEngine.calls().contains("nutsFileSelectPath(\"\")"));
        // Checking is turned off again so the remaining requests can start their system
        // activities.
        shadowOf(activity.getApplication()).checkActivities(false);

        // A folder from the tree picker.
        NutsFilePicker.showFolderChooser("");
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Tree document id "primary:Music" names the Music folder on primary storage, which is why
        // the expected path is the external storage root plus /Music.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(NutsEngine.calls().contains("nutsFileSelectPath(\"" + Environment.getExternalStorageDirectory() + "/Music\")"));

        // Export copies the file to the document that was created.
        NutsFilePicker.exportFile(log.getPath());
        request = shadowOf(activity).getNextStartedActivityForResult();
        File copy = new File(activity.getCacheDir(), "export.csv");
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        // The length is awaited rather than read once; 3 is the size of "1,2", so a full copy has
        // arrived.
        assertTrue(Launch.until(() -> copy.length() == 3));
    }

    @Test
    public void pathsBehindUris() {
        NutsAndroidActivity activity = Launch.activity();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        String documents = "com.android.externalstorage.documents";
        // A file uri gives back its path unchanged.
        assertEquals("/data/x.bin", FileUtils.getPath(activity, Uri.parse("file:///data/x.bin")));
        // A "primary:" document id maps onto the external storage root.
        assertEquals(storage + "/Download/a.txt", FileUtils.getPath(activity, DocumentsContract.buildDocumentUri(documents, "primary:Download/a.txt")));
        // Any other volume id is placed under /storage, so "1234-ABCD:dir/a.txt" gives
        // /storage/1234-ABCD/dir/a.txt.
        assertEquals("/storage/1234-ABCD/dir/a.txt", FileUtils.getPath(activity, DocumentsContract.buildDocumentUri(documents, "1234-ABCD:dir/a.txt")));
        // A root uri is not a document uri, so getPath finds no path and returns null.
        assertNull(FileUtils.getPath(activity, Uri.parse("content://" + documents + "/root/primary")));
        Robolectric.setupContentProvider(DataProvider.class, "test.data");
        // For a generic content uri the path is read from the provider's _data column.
        assertEquals("/sdcard/Music/song.mp3", FileUtils.getPath(activity, Uri.parse("content://test.data/song")));
        // The stub returns a null cursor for this path, and getPath returns null rather than
        // throwing.
        assertNull(FileUtils.getPath(activity, Uri.parse("content://test.data/nothing")));
        assertNull(FileUtils.getPath(activity, Uri.parse("https://example.org/a.txt")));

        assertEquals(storage + "/Music", GetPathUtils.getDirectoryPathFromUri(activity, DocumentsContract.buildTreeDocumentUri(documents, "primary:Music")));
        assertEquals("/storage/1234-ABCD", GetPathUtils.getDirectoryPathFromUri(activity, DocumentsContract.buildTreeDocumentUri(documents, "1234-ABCD:")));
        // A tree from the downloads provider yields an empty string, not null.
        assertEquals("", GetPathUtils.getDirectoryPathFromUri(activity, DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads")));
    }

    /** A provider whose "song" row has a _data column. */
    public static class DataProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the /song path answers, with one row holding a _data value; every other path gets a
         * null cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.getPath().equals("/song")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/Music/song.mp3"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Forwards whatever the finished dialog set as its result to the activity, under the request
     * code of the original start. The dialog must already be finishing, or it has produced no
     * answer yet.
     */
    private static void answer(NutsAndroidActivity activity, ShadowActivity.IntentForResult request, NutsFileDialog dialog) {
        assertTrue(dialog.isFinishing());
        activity.onActivityResult(request.requestCode, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /**
     * Joins the string forms of the adapter's items with single spaces, giving for example "../
     * maps/ trip.csv".
     */
    private static String entries(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) text.append(i > 0 ? " " : "").append(list.getAdapter().getItem(i));
        return text.toString();
    }

    /**
     * Looks only at the direct children of the root layout, which is the first child of the
     * content view. Returns the first view of the requested type, or null when there is none.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) if (type.isInstance(layout.getChildAt(i))) return type.cast(layout.getChildAt(i));
        return null;
    }
}
