// Stand-in for the ads SDK's AdRequest (com.google.android.gms.ads), whose ad service this host
// lacks: an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
