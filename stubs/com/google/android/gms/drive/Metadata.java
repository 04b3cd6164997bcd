/*
 * Stand-in for Metadata of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * Nothing reads its fields here, so it holds none.
 */
package com.google.android.gms.drive;

public final class Metadata {
    Metadata() {
    }
}
