// Stand-in for x, the exit dialog of the maker's ads and dialogs library (com.bsoft.core), which
// is not available here. It asks whether to leave the app; yes runs the d0 callback. No ad is
// shown in it.
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.media.auto.callrecorder.R;

public class x {
    private final Activity activity;
    private final d0 exitListener;

    private x(Activity activity, d0 exitListener) {
        this.activity = activity;
        this.exitListener = exitListener;
    }

    /** Shows the exit dialog. */
    public void b() {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setMessage(R.string.msg_exit_app).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitListener.a();
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, null).show();
    }

    public static class b_2 {
        private final Activity activity;
        private final d0 exitListener;

        public b_2(Activity activity, String adUnitId, d0 exitListener) {
            this.activity = activity;
            this.exitListener = exitListener;
        }

        /** An option of the library's ad; it changes nothing here. */
        public b_2 a(boolean option) {
            return this;
        }

        /** An option of the library's ad; it changes nothing here. */
        public b_2 b(boolean option) {
            return this;
        }

        public x a() {
            return new x(activity, exitListener);
        }
    }
}
