/*
 * Stand-in for DriveFolder of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * A folder is the local folder <files dir>/drive/<resource id>.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveFolder {
    private final String resourceId;

    DriveFolder(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Writes the bytes at once, overwriting any earlier file of the same title, where Drive would
     * keep both. A write failure gives status 8 and a null file.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File folder = new File(new File(client.getContext().getFilesDir(), "drive"), resourceId);
        File file = new File(folder, changeSet.title);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            contents.writeTo(out);
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(8), null));
        }
        return new PendingResult<>(new DriveFileResult(new Status(0), new DriveFile(file)));
    }

    public static class DriveFileResult {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
