/*
 * Stand-in for Google Play services' Status (the outcome of a call), which this host lacks.
 * Codes as Google Play services counts them: 0 success, 8 internal error.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
