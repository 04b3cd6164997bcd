/*
 * Stand-in for DriveId of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * Its string form is "DriveId:" followed by the resource id.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    private DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        // Any text after the prefix is taken as the id unchecked, whereas the real class decodes
        // it and rejects malformed strings.
        String resourceId = encoded.substring(PREFIX.length());
        return new DriveId(resourceId.isEmpty() ? null : resourceId);
    }

    public String encodeToString() {
        return PREFIX + (resourceId == null ? "" : resourceId);
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(resourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
