package com.calvetix.callrecorder.helper;

import android.content.Context;

import com.google.android.gms.drive.c;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.o;
import com.google.android.gms.drive.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleDriveTask<Void, Void, o> {
    public static final int BUFFER_SIZE = 5 * 1024; // 5KB
    private UploadCallback callback = null;
    private h folder = null;
    private String[] filePaths;

    public DriveUploadTask(Context context, h folder, String[] filePath) {
        super(context);
        this.folder = folder;
        this.filePaths = filePath;
    }

    @Override
    protected o doWork(Void... params) {
        com.google.android.gms.drive.j.a_2 file = null;

        for (String filePath : filePaths) {
            com.google.android.gms.drive.d.a_2 result = c.l
                    .a(getClient()).await();

            if (!result.getStatus().isSuccess()) {
                return null;
            }

            f contents = result.k();
            OutputStream os = contents.f();
            File source = new File(filePath);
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
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            q changeSet = new q.a_2()
                    .d(fileName)
                    .c("audio/" + ext)
                    .a();

            if (folder == null)
                folder = c.l.d(getClient());
            com.google.android.gms.drive.h.a_2 fileResult =
                    folder.a(getClient(), changeSet, contents).await();

            if (!fileResult.getStatus().isSuccess()) {
                return null;
            }

            file = fileResult.h().f(getClient()).await();
            if (!file.getStatus().isSuccess()) {
                return null;
            }
        }//for

        if (file == null) return null;
        return file.getMetadata();
    }

    @Override
    protected void onPostExecute(o metadata) {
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
