/*
 * Stand-in for DriveFile of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * A file is a file in a folder's local folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile implements DriveResource {
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!file.exists()) {
            return new PendingResult<>(new MetadataResult(new Status(8), null));
        }
        return new PendingResult<>(new MetadataResult(new Status(0), new Metadata()));
    }
}
