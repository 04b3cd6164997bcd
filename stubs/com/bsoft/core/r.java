// Stand-in for r, the banner ad builder of the maker's ads and dialogs library (com.bsoft.core),
// which is not available here. No ad ever loads: a load reports its failure to the listener later
// on the main thread, as a network answer would.
package com.bsoft.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class r {
    private static final int ERROR_CODE_NO_FILL = 3;

    /** Banner events: a(errorCode) when no ad loaded, l() when an ad loaded. */
    public interface b_2 {
        void a(int errorCode);

        void l();
    }

    private b_2 listener;

    private r() {
    }

    public static r a(Activity activity, FrameLayout container) {
        return new r();
    }

    public r a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public r a(String adUnitId) {
        return this;
    }

    /** Loads the banner; here the load always fails. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
