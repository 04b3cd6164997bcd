/*
 * Stand-in for DriveResource of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    class MetadataResult {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
