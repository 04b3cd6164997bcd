// Stand-in for MoreAppsDialog of the maker's ads and dialogs library (com.bsoft.core), which is
// not available here: a dialog under the "More apps" title with a close button.
package com.bsoft.core;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.media.auto.callrecorder.R;

public class MoreAppsDialog extends DialogFragment {

    public static void show(FragmentManager manager) {
        new MoreAppsDialog().show(manager, "MoreAppsDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.nav_more_app).setNegativeButton(R.string.dialog_btn_close, null).create();
    }
}
