package com.calvetix.callrecorder.helper;

import android.content.Context;

import androidx.appcompat.app.c;

import com.media.auto.callrecorder.R;

public class DialogUtils {

    public static c createAlertDialog(Context context, String title, String message) {
        if (context == null)
            return null;

        c dialog = new c.a_2(context, R.style.AppCompatAlertDialogStyle)
                .b(title)
                .a(message)
                .d(R.string.dialog_btn_ok, null)
                .a();

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return dialog;
    }
}
