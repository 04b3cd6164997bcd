package com.calvetix.callrecorder.helper;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class FileUtil {

    /**
     * The file path of a tree picked with ACTION_OPEN_DOCUMENT_TREE, or null when it has none.
     * "primary:Music" gives "<external storage>/Music", the primary root "primary:" gives "/",
     * and "XXXX-XXXX:dir" on another volume gives "/storage/XXXX-XXXX/dir".
     */
    public static String getPathFromTreeUri(Uri uri) {
        if (uri == null) return null;
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] split = docId.split(":", 2);
        String volume = split[0];
        String dir = split.length > 1 ? split[1] : "";
        if ("primary".equalsIgnoreCase(volume)) {
            if (dir.isEmpty()) return "/";
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir;
        }
        if (dir.isEmpty()) return "/storage/" + volume;
        return "/storage/" + volume + "/" + dir;
    }
}
