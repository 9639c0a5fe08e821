/*
 * Launches file and folder pickers, either the system document UI or the in-app NutsFileDialog
 * activity, and passes the chosen path or content URI to native code through nutsFileSelectPath or
 * nutsFileSelectUri. A caller starts a picker with showFileOpenChooser, showFolderChooser,
 * showSaveFileChooser or exportFile, and the host activity must then forward its results to
 * onActivityResult, which dispatches on the request code that picker used. Static fields link
 * these calls: mAppName names the downloads folder, mExportSource holds the file waiting to be
 * exported, and mFileDialogOpened records that the in-app dialog is showing so onFocusChanged can
 * report the focus changes it causes. Copying picked content into app storage and writing exports
 * both run on background threads.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NutsFilePicker {

    /**
     * Folder name under getFilesDir() where picked content without a readable local path is
     * copied; set by initialize.
     */
    static String mAppName = "";
    private static final String TAG = "NUTS";
    private static final int LOG = 0;
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN = 1;
    /**
     * Request codes must all differ, because onActivityResult picks its branch by matching them;
     * the NUTS codes come back from NutsFileDialog and the SAF codes from system pickers.
     */
    private static final int FILE_SELECT_NUTS = 245343;
    private static final int FOLDER_SELECT_NUTS = 245345;
    private static final int FILE_SELECT_SAF = 245342;
    private static final int FOLDER_SELECT_SAF = 245347;
    private static final int FILE_SAVE_SAF = 300000;
    private static final int FILE_EXPORT_SAF = 300001;
    /**
     * Local file path waiting to be copied out by the export handler; it is set after the export
     * picker launches and cleared on the copy thread, and onActivityResult ignores export results
     * while it is empty.
     */
    private static String mExportSource = "";


    /**
     * Set whenever NutsFileDialog is started and cleared by onFocusChanged once focus returns.
     */
    private static boolean mFileDialogOpened = false;

    /**
     * Native receivers of the result; an empty string means the pick was cancelled or failed, and
     * save is true when the URI comes from the save handler.
     */
    static native void nutsFileSelectPath(String filePath);
    private static native void nutsFileSelectUri(String filePath, boolean save);

    /**
     * Queries DISPLAY_NAME for content URIs, falls back to the URI path when that gives nothing,
     * then keeps only the text after the last '/', so a path "/docs/report.pdf" yields
     * "report.pdf"; returns "" when no activity is available.
     */
    static String getFilenameFromUri(Uri uri) {

        String result = null;
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return "";

        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        if (result == null) {
            result = uri.getPath();
        }
        int cut = result.lastIndexOf('/');
        if (cut != -1) {
            result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Resolves a URI to a file-system path through FileUtils; a result shorter than 6 characters,
     * or any exception, gives null, which sends callers to the copy or URI fallback.
     */
    private static String getLocalPathFromUri(Uri uri){
        String file_path = null;
        try {
            file_path = FileUtils.getPath(NutsActivityContainer.getActivity(), uri);
            if (file_path!= null && file_path.length() < 6)
                file_path = null;
        } catch (Exception e) {
        }
        return file_path;
    }

    /**
     * Must run before a picked content URI has to be copied, because the downloads path is built
     * from the stored name.
     */
    public static void initialize(String appName)
    {
        mAppName = appName;
    }

    /**
     * Opens the system GET_CONTENT chooser for any file type; filters are not applied here and
     * only reach the in-app dialog used when no app can handle the intent, and the result arrives
     * as FILE_SELECT_SAF.
     */
    public static void showFileOpenChooser(String[] filters) {

        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);


        i.setType("*/*");

        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Read and persistable grants are requested so onActivityResult can take a lasting
        // permission on the returned URI.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            activity.startActivityForResult(Intent.createChooser(i, "Select a File"), FILE_SELECT_SAF);
        } catch (ActivityNotFoundException ex) {
            // The fallback runs on the UI thread and fetches the activity again, since the one
            // captured earlier may no longer be current.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NutsAndroidActivity activity = NutsActivityContainer.getActivity();

                    if (activity != null) {
                        Toast.makeText(activity, "Please install a File Manager", Toast.LENGTH_SHORT).show();
                        showFileOpenChooserInternal(filters);
                    }

                }});
        }
    }

    /**
     * Opens NutsFileDialog for a single file; on API 29+ it starts in the first app-specific
     * external files directory, while earlier versions pass no start path and leave that choice to
     * the dialog.
     */
    private static void showFileOpenChooserInternal(String[] filters) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        Intent intent = new Intent(activity.getBaseContext(), NutsFileDialog.class);
        String folder = null;
        if (Build.VERSION.SDK_INT >= 29)
            folder = activity.getApplicationContext().getExternalFilesDirs(null)[0].getAbsolutePath();

        intent.putExtra("CAN_SELECT_DIR", false);
        if (folder != null)
            intent.putExtra("START_PATH", folder);
        // The filter extra is added only when there are filters.
        if (filters.length > 0)
            intent.putExtra("FORMAT_FILTER", filters);
        intent.putExtra("SELECTION_MODE", MODE_OPEN);
        mFileDialogOpened = true;
        activity.startActivityForResult(intent, FILE_SELECT_NUTS);
    }

    /**
     * On API 21+ it launches the system tree picker and returns, with the result coming back as
     * FOLDER_SELECT_SAF; if launching throws, it shows the error and falls through to
     * NutsFileDialog in directory mode at initialPath, whose result is FOLDER_SELECT_NUTS.
     */
    public static void showFolderChooser(String initialPath) {

        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Use SAF
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    // From API 26 a write grant on the chosen tree is also requested.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                activity.startActivityForResult(intent, FOLDER_SELECT_SAF);
                return;
            } catch (Exception e) {
                activity.showMessage2(e.getMessage());
            }
        }
        Intent intent = new Intent(activity.getBaseContext(), NutsFileDialog.class);
        intent.putExtra("CAN_SELECT_DIR", true);
        intent.putExtra("START_PATH", initialPath);
        intent.putExtra("SELECTION_MODE", MODE_OPEN);
        mFileDialogOpened = true;
        activity.startActivityForResult(intent, FOLDER_SELECT_NUTS);
    }

    /**
     * Always uses the in-app dialog in MODE_CREATE; its result shares FILE_SELECT_NUTS with the
     * open dialog, so both are handled the same way.
     */
    public static void showSaveFileChooser(String path, String[] formatFilter) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        showSaveFileChooserInternal(path, formatFilter);
    }


    private static void showSaveFileChooserInternal(String path, String[] formatFilter) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        Intent intent = new Intent(activity.getBaseContext(), NutsFileDialog.class);
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("START_PATH", path);
        intent.putExtra("FORMAT_FILTER", formatFilter);

        intent.putExtra("SELECTION_MODE", MODE_CREATE);

        mFileDialogOpened = true;
        activity.startActivityForResult(intent, FILE_SELECT_NUTS);
    }

    /**
     * Works only on API 29+ and does nothing on older versions; the suggested title is the text
     * after the last '/', so "/a/log.txt" gives "log.txt" and a path without '/' is used whole,
     * because lastIndexOf's -1 plus 1 is 0.
     */
    public static void exportFile(String path) {

        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return;

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // Use SAF
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType("application/*");
                intent.putExtra(Intent.EXTRA_TITLE, path.substring(path.lastIndexOf("/") + 1));
                activity.startActivityForResult(
                        Intent.createChooser(intent, "Export file"),
                        FILE_EXPORT_SAF);
                // Recorded only after the launch succeeds; if the launch throws, the previous
                // value is left in place.
                mExportSource = path;

            } catch (Exception e) {
                final String message = e.getMessage();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NutsAndroidActivity activity = NutsActivityContainer.getActivity();

                        if (activity != null) {
                            String error_msg = "Please install a File Manager\n" + message;
                            Toast.makeText(activity, error_msg, Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }
    }

    /**
     * Returns true for focus changes caused by the in-app dialog: losing focus after it opens, and
     * regaining it when it closes, which also clears the flag so later focus changes return false.
     */
    public static boolean onFocusChanged(boolean hasFocus) {

        if (hasFocus && mFileDialogOpened) {

            mFileDialogOpened = false;

            return true;
        }
        else if (!hasFocus && mFileDialogOpened) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any request code this class uses and false otherwise, or when no activity
     * exists, so the host can pass other results elsewhere.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
            return false;
        if (requestCode == FILE_SELECT_SAF) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri uri = data.getData();

                // Force re-establishing persistable permissions
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    try {
                        activity.grantUriPermission(activity.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception in uri permission: " + e.getMessage());
                    }
                }

                // A readable local path is reported at once on the calling thread without copying
                // anything.
                String file_path = getLocalPathFromUri(uri);
                if (file_path != null) {
                    File f = new File(file_path);
                    if (f.canRead()) {
                        nutsFileSelectPath(file_path);
                        return true;
                    }
                }

                // No readable local path: copy the content into the app's downloads folder
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String download_file_path = "";
                        try {
                            String filename = getFilenameFromUri(uri);

                            // The content is copied to
                            // getFilesDir()/<mAppName>/downloads/<filename>, overwriting any file
                            // of the same name.
                            String downloadFileDir = activity.getFilesDir() + "/"+ mAppName + "/downloads/";

                            File writeDir = new File(downloadFileDir);
                            writeDir.mkdirs();
                            File downloadFile = new File(writeDir, filename);
                            // The canonical-parent check rejects names that resolve outside the
                            // downloads folder; for example "../x" resolves into the app-name
                            // folder, throws, and is reported as an empty path.
                            File parentDir = downloadFile.getCanonicalFile().getParentFile();
                            if (parentDir == null || !parentDir.equals(writeDir.getCanonicalFile()))
                                throw new IOException("Invalid file name: " + filename);
                            OutputStream out = new FileOutputStream(downloadFile);

                            InputStream inStream = activity.getContentResolver().openInputStream(uri);
                            byte[] buffer = new byte[32 * 1024];
                            int bytesRead = 0;
                            while ((bytesRead = inStream.read(buffer)) != -1){
                                out.write(buffer, 0, bytesRead);
                            }
                            out.flush();
                            out.close();
                            inStream.close();

                            // Set only after the full copy succeeds, so any earlier failure
                            // reports "" on the UI thread instead of a partial file.
                            download_file_path = downloadFileDir + filename;

                        }
                        catch (Exception e) { }

                        final String selectedPath = download_file_path;
                        activity.runOnUiThread(() -> nutsFileSelectPath(selectedPath));
                    }
                }).start();
            } else {
                // Cancellation or missing data reports an empty path.
                nutsFileSelectPath("");
            }
            return true;
        } else if (requestCode == FILE_SELECT_NUTS) {

            if (resultCode == Activity.RESULT_OK) {
                // NutsFileDialog returns the chosen path in RESULT_PATH, both for opening and for
                // saving.
                String file_path = data.getStringExtra("RESULT_PATH");
                nutsFileSelectPath(file_path);
            } else {
                nutsFileSelectPath("");
            }
            return true;

        } else if (requestCode == FOLDER_SELECT_NUTS) {

            if (resultCode == Activity.RESULT_OK) {
                String folder_path = data.getStringExtra("RESULT_PATH");
                nutsFileSelectPath(folder_path);
            } else {
                nutsFileSelectPath("");
            }
            return true;
        } else if (requestCode == FOLDER_SELECT_SAF) {
            // resultCode is not checked: after a cancel, data is null, and the exception thrown by
            // getData is caught and reported as an empty path.
            try {
                String folder_path = "";
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    // Force re-establishing persistable permissions
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        try {
                            activity.grantUriPermission(activity.getPackageName(), treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.getContentResolver().takePersistableUriPermission(treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            Log.d(TAG, "Exception in uri permission: " + e.getMessage());
                        }
                    }
                    // GetPathUtils turns the tree URI into a directory path, which is reported
                    // even when no tree URI came back, leaving it empty.
                    folder_path = GetPathUtils.getDirectoryPathFromUri(activity.getApplicationContext(), treeUri);
                }
                nutsFileSelectPath(folder_path);

            } catch (Exception e) {
                nutsFileSelectPath("");
            }
            return true;
        } else if (requestCode == FILE_SAVE_SAF) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri uri = data.getData();
                if (uri == null) {
                    nutsFileSelectUri("", true);
                    return true;
                }

                try {

                    // Force re-establishing persistable permissions
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        activity.grantUriPermission(activity.getPackageName(), uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    }

                    String file_path = getLocalPathFromUri(uri);
                    if (file_path != null) {
                        nutsFileSelectPath(file_path);
                    }
                    else {
                        nutsFileSelectUri(uri.toString(), true);
                    }
                } catch (Exception e) {
                    nutsFileSelectUri("", true);
                }
            } else {
                nutsFileSelectUri("", true);
            }
            return true;
        } else if (requestCode == FILE_EXPORT_SAF) {

            // Export needs a successful result, data and a pending source; the copy runs on a
            // worker thread, any error is dropped without notifying native code, and a null target
            // URI leaves mExportSource set.
            if (resultCode == Activity.RESULT_OK && data != null && mExportSource.length() >= 1) {
                final Uri fileUri = data.getData();
                if (fileUri == null)
                    return true;
                new Thread(new Runnable(){

                    public void run() {
                        try {
                            File f = new File(mExportSource);
                            // The source is cleared before the file is opened, so a failed copy
                            // does not leave it pending.
                            mExportSource  = "";
                            InputStream in = new FileInputStream(f);
                            OutputStream out = activity.getContentResolver().openOutputStream(fileUri);

                            byte[] buffer = new byte[32 * 1024];
                            int bytesRead = 0;
                            while ((bytesRead = in.read(buffer)) != -1){
                                out.write(buffer, 0, bytesRead);
                            }
                            out.flush();
                            out.close();
                            in.close();

                        } catch (Exception e) { }
                    }
                }).start();

            }
            return true;
        }


    return false;
}

    /**
     * Reads the stream to its end in 4 KB chunks and returns every byte in one array; an empty
     * stream gives a zero-length array, and the stream is left open for the caller to close.
     */
    public static byte [] getBytes(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

}
