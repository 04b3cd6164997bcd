/*
 * Base class for the app's fragments. It keeps the Context handed to onAttach so getContext can
 * return it, builds and shows an AlertDialog with the DialogAnimation window style, and dismisses
 * that dialog on pause when the app-lock preference is on.
 */
package com.calvetix.callrecorder.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.helper.AppUtils;

public abstract class BaseDialogFragment extends Fragment {
	protected AlertDialog dialog = null;
	protected Context context = null;

	public void showDialog(AlertDialog.Builder builder) {
		// Create AlertDialog
		this.dialog = builder.create();

		if (dialog.getWindow() != null) {
			// Applied to the window before show() so the animation is in place when the dialog
			// first appears.
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}

		// Showed dialog
		this.dialog.show();
	}

	@Override
	public Context getContext() {
		// The Context stored in onAttach takes priority; the framework's value is used only before
		// the first attach.
		if (context != null) {
			return context;
		}
		return super.getContext();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onPause() {
		boolean lock = AppUtils.getPreferences(getActivity()).getBoolean("enable_app_lock", false);
		// The enable_app_lock preference defaults to false, so a dialog stays showing across a
		// pause unless the lock is enabled.
		if (lock) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		super.onPause();
	}

	public void popBackStack() {
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
