/*
 * Bottom sheet of actions for one recorded call. onCreate loads the call from the database by its
 * id, setupDialog builds the rows from it, and onClick dispatches each tap. Most actions either
 * start an activity or pass the Call to the listener given to newInstance, then close the sheet.
 * Upload is the exception: it shows a progress dialog and connects a GoogleApiClient to Drive.
 * onConnected then opens a folder chooser through the host activity, and handleDriveResponse saves
 * the chosen folder and starts DriveUploadService with the call's file path. onPause disconnects
 * the client, so handleDriveResponse reconnects when needed.
 */
package com.calvetix.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.helper.DialogUtils;
import com.calvetix.callrecorder.helper.FileUriUtils;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.service.DriveUploadService;
import com.calvetix.callrecorder.view.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallActionSheet extends BottomSheetDialogFragment
		implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG = CallActionSheet.class.getSimpleName();

	/**
	 * Set only in newInstance and not kept in the arguments, so a sheet recreated by the framework
	 * has it as null, which onCreate handles.
	 */
	private CallActionListener listener;
	/**
	 * Loaded in onCreate from extra_call_id; every action and view in the sheet reads from this
	 * object.
	 */
	private Call call;

	/**
	 * Created on the first connectDrive and reused by later uploads; it is disconnected, not
	 * cleared, in onPause.
	 */
	private GoogleApiClient driveClient;
	/**
	 * Created on the first upload tap and reused afterwards; it stays visible until a connection
	 * callback dismisses it.
	 */
	private ProgressDialog progressDialog;

	private ImageView favIcon;
	private TextView favText;
	private TextView noteText;

	/**
	 * The call id and color go into the fragment arguments, while the listener is held only in a
	 * field.
	 */
	public static CallActionSheet newInstance(int callId, int color, CallActionListener l) {
		CallActionSheet fragment = new CallActionSheet();
		Bundle bundle = new Bundle();
		bundle.putInt("extra_call_id", callId);
		bundle.putInt("extra_color", color);
		fragment.setArguments(bundle);
		fragment.listener = l;
		return fragment;
	}

	/**
	 * An empty or null note leaves the text from the layout unchanged. Otherwise the note is
	 * escaped and appended in color inside HTML markup.
	 */
	private void showNote(String note) {
		if (!TextUtils.isEmpty(note)) {
			// The note is HTML-escaped before it is put in the font tag, so markup characters in a
			// note show as text.
			noteText.setText(Html.fromHtml(getString(R.string.action_edit_note) + " <font color='#ea2965'>(" + TextUtils.htmlEncode(note) + ")</font>"));
		}
	}

	private void shareCall() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("audio/*");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The file path is turned into a content Uri, and the read-grant flag lets the receiving
		// app open it.
		Uri uri = FileUriUtils.getUriForFile(getContext(), new File(call.getFilePath()));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
	}

	/**
	 * Limits the Drive picker to folders. It needs a connected client from getDriveClient, so it
	 * is called from onConnected or after an isConnected check. The sender is started on the
	 * activity, so the result reaches the activity with request code 198 rather than this
	 * fragment.
	 */
	private void openDriveFolderChooser() {
		Logger.log("startDirChooser");
		IntentSender intentSender;
		try {
			intentSender = Drive.DriveApi
					.newOpenFileActivityBuilder()
					.setMimeType(new String[]{"application/vnd.google-apps.folder"})
					.build(getDriveClient());
			requireActivity().startIntentSenderForResult(intentSender, 198, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Logger.log("Unable to send intent: " + e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch that completes ends with dismiss(), except upload, which keeps the sheet
		// open while the Drive connection is pending.
		switch (v.getId()) {
			case R.id.action_add_to_contact:
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, call.getPhoneNumber());
				// Started from the activity under request code 3, so its result is not lost when
				// the sheet is dismissed right after.
				requireActivity().startActivityForResult(intent, 3);
				dismiss();
				break;
			case R.id.action_add_to_fav:
				// The flag is flipped in memory before the write. The listener is told only when
				// updateCall reports at least one changed row, but the toast follows the new
				// in-memory value whatever the write returned. For example, with favorite false, a
				// result of 1 sets true, notifies the listener and shows the add toast.
				call.setFavorite(!call.isFavorite());
				int result = CallDatabaseHelper.getInstance(MyApplication.getAppContext()).updateCall(call);
				if (result > 0) {
					listener.onFavoriteToggled();
				}
				if (call.isFavorite()) {
					ToastHelper.show(requireContext(), R.string.action_add_to_favorites_list, Toast.LENGTH_SHORT);
				} else {
					ToastHelper.show(requireContext(), R.string.action_remove_favorites_list, Toast.LENGTH_SHORT);
				}
				dismiss();
				break;
			case R.id.action_call:
				// ACTION_CALL dials directly without the dialer screen and needs the CALL_PHONE
				// permission.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call.getPhoneNumber())));
				dismiss();
				break;
			case R.id.action_cut:
				// Any selection mode on MainActivity ends before the listener receives the call.
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).finishSelectionMode();
				}
				listener.onCut(call);
				dismiss();
				break;
			case R.id.action_delete:
				listener.onDelete(call);
				dismiss();
				break;
			case R.id.action_detail:
				// Gives hour and minute, then the abbreviated month, day and four-digit year, in
				// the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());

				// The message is built one line at a time: the number, the contact name only when
				// present, the time, the duration and the file path.
				String message = getString(R.string.detail_phone_number) + " " + call.getPhoneNumber();
				if (!TextUtils.isEmpty(call.getPeopleName())) {
					message = message + "\n" + getString(R.string.detail_contact_name) + " " + call.getPeopleName();
				}
				message = message + "\n" + getString(R.string.detail_call_at) + " " + sdf.format(new Date(call.getCallAt()));
				message = message + "\n" + getString(R.string.detail_duration) + " " + AppUtils.formatDuration(call.getFileDuration());
				message = message + "\n" + getString(R.string.detail_file_path) + " " + call.getFilePath();
				DialogUtils.createAlertDialog(getActivity(), getString(R.string.action_detail), message).show();
				dismiss();
				break;
			case R.id.action_edit:
				listener.onEdit(call);
				dismiss();
				break;
			case R.id.action_history:
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).finishSelectionMode();
				}
				// A SearchFragment in main_layout is popped before the history screen replaces the
				// content and goes on the back stack.
				Fragment topFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
				if (topFragment instanceof SearchFragment) {
					((SearchFragment) topFragment).popBackStack();
				}

				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_layout, CallHistoryFragment.newInstance(call.getPhoneNumber(), call.getPeopleName()))
						.addToBackStack(null).commit();
				dismiss();
				break;
			case R.id.action_open_with:
				intent = new Intent(Intent.ACTION_VIEW);
				// Resolved the same way as in shareCall, with read access granted to the chosen
				// player.
				Uri uri = FileUriUtils.getUriForFile(getContext(), new File(call.getFilePath()));
				intent.setDataAndType(uri, "audio/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, getString(R.string.action_open_with)));
				dismiss();
				break;
			case R.id.action_rename:
				listener.onRename(call);
				dismiss();
				break;
			case R.id.action_share:
				shareCall();
				dismiss();
				break;
			case R.id.action_upload:
				// With no network the method returns before dismiss(), so the sheet stays open
				// after the toast.
				if (!AppUtils.isNetworkConnected(requireActivity())) {
					Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
					return;
				}
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getString(R.string.msg_loading));
				}
				progressDialog.show();
				connectDrive();
				break;
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		openDriveFolderChooser();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// With no resolution available, the Play services error dialog is shown. Otherwise the
		// resolution activity starts under request code 199, with its result delivered to the
		// activity.
		if (!connectionResult.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
			return;
		}
		try {
			int REQUEST_CODE_RESOLUTION = 199;
			connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLUTION);
			Logger.log("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
		} catch (IntentSender.SendIntentException exception) {
			Logger.log("Exception while starting resolution activity: " + exception.toString());
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// A suspended connection only hides the progress dialog; nothing reconnects from here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments come from newInstance; if the id matches no row, the call may be missing
		// when setupDialog reads it.
		int callId = getArguments().getInt("extra_call_id");
		call = CallDatabaseHelper.getInstance(MyApplication.getAppContext()).getCallById(callId);
		// A sheet restored after the screen was recreated has no listener for its actions, so it closes.
		if (listener == null)
			dismiss();
	}

	@Override
	public void onPause() {
		// After this disconnect, handleDriveResponse checks isConnected and connects again if
		// needed.
		if (driveClient != null) {
			driveClient.disconnect();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The window height follows the sheet's content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog().getWindow() != null) {
			WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes(layoutParams);
		}
	}

	public void connectDrive() {
		// Permissions are requested if missing, but the connection continues without waiting for
		// the user's answer.
		if (!AppUtils.hasPermissions(getActivity())) {
			AppUtils.requestPermissions(getActivity());
		}
		Logger.log("connectDrive");
		// The client is built once with the Drive API, the file and app-folder scopes, and this
		// sheet as both the connection and failure callback. connect() runs on every call.
		if (driveClient == null) {
			driveClient = new GoogleApiClient.Builder(requireActivity())
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		driveClient.connect();
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void setupDialog(Dialog dialog, int style) {
		// The layout is inflated here instead of in onCreateView, and it relies on call already
		// being loaded by onCreate.
		View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_action_bottom_sheet, null);
		TextView txtPeopleName = contentView.findViewById(R.id.text_people_name);
		ImageView icCall = contentView.findViewById(R.id.ic_call_type);
		favIcon = contentView.findViewById(R.id.ic_fav);
		favText = contentView.findViewById(R.id.text_fav);
		TextView txtCallAt = contentView.findViewById(R.id.text_call_at);
		TextView txtDuration = contentView.findViewById(R.id.text_duration);
		noteText = contentView.findViewById(R.id.text_note);

		final String number = call.getPhoneNumber();
		// When the stored number is the literal Incoming or Outgoing, the contact, history and
		// call rows are hidden. Rename is shown, and this is the only place it gets a click
		// listener.
		if (number.equals("Incoming") || number.equals("Outgoing")) {
			contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
			contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
			contentView.findViewById(R.id.action_call).setVisibility(View.GONE);
			contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.action_rename).setOnClickListener(this);

			if (TextUtils.isEmpty(call.getPeopleName())) {
				txtPeopleName.setText(number);
			} else {
				txtPeopleName.setText(call.getPeopleName());
			}

		} else {
			// For a real number, add to contact appears only when the call has no contact name.
			if (TextUtils.isEmpty(call.getPeopleName())) {
				txtPeopleName.setText(number);
				contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
			} else {
				txtPeopleName.setText(call.getPeopleName());
				contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
			}
		}

		// Any type other than INCOMING_TYPE gets the outgoing icon.
		if (call.getType() == CallLog.Calls.INCOMING_TYPE) {
			icCall.setImageResource(R.drawable.ic_incoming_white);
		} else {
			icCall.setImageResource(R.drawable.ic_outgoing_white);
		}
		// For example, a formatted duration shows as "(" + text + ")" beside the time.
		txtDuration.setText("(" + AppUtils.formatDuration(call.getFileDuration()) + ")");

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		txtCallAt.setText(sdf.format(new Date(call.getCallAt())));

		// The label describes what a tap will do, so a favorite shows the remove text.
		if (call.isFavorite()) {
			favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
			favText.setText(R.string.action_remove_favorites_list);
		} else {
			favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
			favText.setText(R.string.action_add_to_favorites_list);
		}
		showNote(call.getNote());

		// The history row is hidden when a CallHistoryFragment already fills main_layout.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof CallHistoryFragment) {
			contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
		}

		dialog.setContentView(contentView);

		// Listeners are set on these rows even when they are hidden; a hidden row never receives
		// the click.
		contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
		contentView.findViewById(R.id.action_edit).setOnClickListener(this);
		contentView.findViewById(R.id.action_delete).setOnClickListener(this);
		contentView.findViewById(R.id.action_share).setOnClickListener(this);
		contentView.findViewById(R.id.action_history).setOnClickListener(this);
		contentView.findViewById(R.id.action_upload).setOnClickListener(this);
		contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
		contentView.findViewById(R.id.action_call).setOnClickListener(this);
		contentView.findViewById(R.id.action_detail).setOnClickListener(this);
		contentView.findViewById(R.id.action_cut).setOnClickListener(this);
		contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
	}

	/**
	 * Returns null until connectDrive has run.
	 */
	public GoogleApiClient getDriveClient() {
		return driveClient;
	}

	/**
	 * The Intent is expected to carry a DriveId under response_drive_id. With a resource id, the
	 * encoded id and the resource id are saved to preferences, and the upload service gets a
	 * one-element path array. Without one, the chooser reopens on a connected client; otherwise
	 * connectDrive runs again, and onConnected reopens the chooser.
	 */
	public void handleDriveResponse(Intent data) {
		DriveId driveId = data.getParcelableExtra("response_drive_id");
		if (driveId.getResourceId() != null) {
			SharedPreferences.Editor editor = AppUtils.getPreferences(getActivity()).edit();
			editor.putString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
			editor.putString("com.bsoft.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId());
			editor.apply();
			Intent intent = new Intent(getActivity(), DriveUploadService.class);
			Logger.log(call.getFilePath());
			intent.putExtra("com.bsoft.keys.LIST_FILE_PATH", new String[]{call.getFilePath()});
			requireActivity().startService(intent);
		} else {
			if (getDriveClient().isConnected()) {
				openDriveFolderChooser();
			} else {
				connectDrive();
			}
		}
	}

	/**
	 * Called from onClick; onFavoriteToggled fires only after the database reports an updated row.
	 */
	interface CallActionListener {
		void onDelete(Call call);

		void onCut(Call call);

		void onRename(Call call);

		void onEdit(Call call);

		void onFavoriteToggled();
	}
}
