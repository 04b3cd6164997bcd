/*
 * Stand-in for DriveApi of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveApi {
    DriveApi() {
    }

    /**
     * Always succeeds at once with an empty in-memory buffer and ignores the client.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new DriveContents()));
    }

    /**
     * The root is the local folder named root.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder("root");
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class DriveContentsResult {
        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
