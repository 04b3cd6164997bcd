/*
 * Shows a toast at once from either text or a string resource, with the duration passed through to
 * Toast.
 */
package com.calvetix.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
