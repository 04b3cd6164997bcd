// Stand-in for the ads SDK's AdListener (com.google.android.gms.ads), whose ad service this host
// lacks: the events of an ad load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
