/*
 * Stand-in for DriveContents of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * The contents are held in memory until a file is created from them.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveContents {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    void writeTo(OutputStream out) throws IOException {
        bytes.writeTo(out);
    }
}
