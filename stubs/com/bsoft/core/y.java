// Stand-in for y, the pro-version and permission dialogs of the maker's ads and dialogs library
// (com.bsoft.core), which is not available here.
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.calvetix.callrecorder.helper.AppUtils;
import com.media.auto.callrecorder.R;

public class y {
    private y() {
    }

    /** Offers the pro version; yes opens its store page. The int is an option of the library's dialog, unused here. */
    public static void a(final Activity activity, final String packageName, int option) {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle(R.string.nav_pro_version).setMessage(R.string.msg_pro_version).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.openStorePage(activity, packageName);
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, null).show();
    }

    /**
     * Says the app needs its permissions. "Settings" opens this app's settings screen for a result
     * under requestCode; the other button runs cancelListener.
     */
    public static void a(final Activity activity, final int requestCode, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setMessage(R.string.msg_permissions_needed).setCancelable(false).setPositiveButton(R.string.nav_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, requestCode);
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, cancelListener).show();
    }
}
