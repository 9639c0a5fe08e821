package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Folder paths behind document-tree uris.
 */
public class GetPathUtils {
    /**
     * The folder behind a document-tree uri: "primary:Music" is the primary external storage's
     * Music folder, "1234-5678:Music" is /storage/1234-5678/Music. Trees of other providers give "".
     */
    public static String getDirectoryPathFromUri(Context context, Uri treeUri) {
        if (!"com.android.externalstorage.documents".equals(treeUri.getAuthority())) return "";
        return getVolumePath(DocumentsContract.getTreeDocumentId(treeUri));
    }

    /**
     * The path of a "<volume>:<relative path>" document id.
     */
    static String getVolumePath(String documentId) {
        // Only the first colon splits, so "primary:a:b" keeps "a:b" as the relative path; an id
        // with no colon is a whole volume.
        int colon = documentId.indexOf(':');
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        // An empty relative path gives the volume root with no trailing slash: "1234-5678:" gives
        // /storage/1234-5678.
        return relative.isEmpty() ? root : root + "/" + relative;
    }
}
