/*
 * Stand-in for Google Play services' PendingResult, which this host lacks. The stand-in's calls do
 * their work at once, so await() only hands back the result.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
