/*
 * Stand-in for Google Play services' Api (an API a GoogleApiClient is built with), which this host
 * lacks.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
