// Stand-in for u, the full-screen ad of the maker's ads and dialogs library (com.bsoft.core),
// which is not available here. No ad ever loads, so none is ever shown.
package com.bsoft.core;

import android.content.Context;

public class u {
    private u() {
    }

    public static u a(Context context) {
        return new u();
    }

    public u a(String adUnitId) {
        return this;
    }

    /** An option of the library's ad; it changes nothing here. */
    public u b(boolean option) {
        return this;
    }

    /** Loads the ad; here no ad loads. */
    public void a() {
    }

    /** Shows the ad if one loaded; here none ever does. */
    public void b() {
    }
}
