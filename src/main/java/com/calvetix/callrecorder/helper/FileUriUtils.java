package com.calvetix.callrecorder.helper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.calvetix.callrecorder.BuildConfig;

import java.io.File;

public class FileUriUtils {

    /**
     * A content URI for a recording, served by the app's FileProvider so other apps can open it.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file);
    }
}
