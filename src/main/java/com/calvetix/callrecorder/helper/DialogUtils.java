/*
 * Builds a themed alert dialog with the given title, message and an OK button that only dismisses
 * it; a null context gives null instead of a dialog.
 */
package com.calvetix.callrecorder.helper;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.media.auto.callrecorder.R;

public class DialogUtils {

    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        if (context == null)
            return null;

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .create();

        // The window animation is set only when the dialog already has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return dialog;
    }
}
