/*
 * Stand-in for OpenFileActivityBuilder of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * It builds the IntentSender that opens Drive's chooser; the chooser answers with the picked
 * DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(Intent.ACTION_PICK).putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
