/*
 * Each start command carries its own file list and runs its own DriveUploadTask; the folder comes
 * from the id saved in preferences, and the task's callback shows the result toast and ends only
 * that command.
 */
package com.calvetix.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.DriveUploadTask;
import com.calvetix.callrecorder.view.ToastHelper;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.media.auto.callrecorder.R;

/**
 * Uploads the files it is started with to the Drive folder last picked in the action sheet (the
 * root folder when none was picked), tells the user the result, then stops.
 */
public class DriveUploadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing file list ends the command at once.
        String[] filePaths = intent == null ? null : intent.getStringArrayExtra("com.bsoft.keys.LIST_FILE_PATH");
        if (filePaths == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String folderId = AppUtils.getPreferences(this).getString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", null);
        // No saved id passes a null folder to the task.
        DriveFolder folder = folderId == null ? null : DriveId.decodeFromString(folderId).asDriveFolder();
        new DriveUploadTask(this, folder, filePaths).setCallback(new DriveUploadTask.UploadCallback() {
            @Override
            public void onResult(boolean status) {
                ToastHelper.show(DriveUploadService.this, status ? R.string.msg_upload_success : R.string.msg_upload_fail, Toast.LENGTH_SHORT);
                // stopSelf with this start id stops the service only when it is the latest
                // command, so one upload finishing does not end a later one still running.
                stopSelf(startId);
            }
        }).execute();
        return START_NOT_STICKY;
    }
}
