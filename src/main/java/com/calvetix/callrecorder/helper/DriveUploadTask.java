/*
 * Uploads one or more local audio files to Google Drive in the background, once the base task has
 * connected its client. For each path, doWork opens new Drive contents, copies the file bytes into
 * them, and creates a file in the target folder (the root if none was given), titled with the file
 * name and typed from its extension. Any failed step stops the loop and returns null; otherwise
 * the metadata of the last created file is returned. onPostExecute turns that into true or false
 * for the optional callback, so setCallback must be called before the task runs.
 */
package com.calvetix.callrecorder.helper;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleDriveTask<Void, Void, Metadata> {
    public static final int BUFFER_SIZE = 5 * 1024; // 5KB
    private UploadCallback callback = null;
    private DriveFolder folder = null;
    private String[] filePaths;

    public DriveUploadTask(Context context, DriveFolder folder, String[] filePath) {
        super(context);
        this.folder = folder;
        this.filePaths = filePath;
    }

    @Override
    protected Metadata doWork(Void... params) {
        DriveResource.MetadataResult file = null;

        // Files uploaded before a later failure stay on Drive, but the task still reports false.
        for (String filePath : filePaths) {
            DriveApi.DriveContentsResult result = Drive.DriveApi
                    .newDriveContents(getClient()).await();

            if (!result.getStatus().isSuccess()) {
                return null;
            }

            DriveContents contents = result.getDriveContents();
            OutputStream os = contents.getOutputStream();
            File source = new File(filePath);
            // A missing source file ends the whole task with null, so later paths are not
            // uploaded.
            if (!source.exists())
                return null;

            FileInputStream is;
            try {
                is = new FileInputStream(source);
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    int len = is.read(buffer);
                    if (-1 == len) {
                        break;
                    }
                    os.write(buffer, 0, len);
                }
                os.close();
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


            String fileName = source.getName();
            // The extension is the text after the last dot, so "call_01.amr" becomes "audio/amr";
            // with no dot, lastIndexOf gives -1 and the whole name is used.
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileName)
                    .setMimeType("audio/" + ext)
                    .build();

            // The root folder is looked up once and kept in the field for the remaining files.
            if (folder == null)
                folder = Drive.DriveApi.getRootFolder(getClient());
            DriveFolder.DriveFileResult fileResult =
                    folder.createFile(getClient(), changeSet, contents).await();

            if (!fileResult.getStatus().isSuccess()) {
                return null;
            }

            file = fileResult.getDriveFile().getMetadata(getClient()).await();
            if (!file.getStatus().isSuccess()) {
                return null;
            }
        }//for

        // This is null only when filePaths is empty.
        if (file == null) return null;
        return file.getMetadata();
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        super.onPostExecute(metadata);
        if (metadata == null) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    public DriveUploadTask setCallback(UploadCallback callback) {
        this.callback = callback;
        return this;
    }

    public interface UploadCallback {
        void onResult(boolean status);
    }
}
