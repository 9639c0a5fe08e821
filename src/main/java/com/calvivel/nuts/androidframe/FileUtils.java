package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File-system paths behind uris.
 */
public class FileUtils {
    /**
     * The path behind a file: uri, an external-storage document ("primary:Download/a.txt", or
     * another volume's "<id>:dir/a.txt"), or a content uri whose provider gives a _data column;
     * null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;
        // The id of this provider's documents names the volume and the path within it, so the path
        // comes from the id without a query.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                return GetPathUtils.getVolumePath(DocumentsContract.getDocumentId(uri));
            } catch (IllegalArgumentException notADocument) {
                return null;
            }
        }
        // A null cursor, an empty one and a missing _data column all end in null, as does a
        // provider that throws.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0)
                    return cursor.getString(column);
            }
        } catch (Exception e) {
            // The provider has no _data column.
        }
        return null;
    }
}
