/*
 * Builds the settings screen and keeps each option's shared preference in step with the text or
 * switch that shows it. onViewCreated loads the preferences, binds the views, then runs the update
 * methods that fill every summary; those methods also load the option arrays that the dialog click
 * handlers later index into. Clicks reach one onClick switch, which opens a choice dialog, starts
 * a child fragment, opens a store page or picks a storage folder. On newer systems the folder
 * comes back through onActivityResult. Password changes come back through the PassCodeListener
 * callbacks.
 */
package com.calvetix.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;

import com.bsoft.core.MoreAppsDialog;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.DialogUtils;
import com.calvetix.callrecorder.helper.FileUtil;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.view.ToastHelper;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingFragment extends BaseDialogFragment implements View.OnClickListener, PassCodeFragment.PassCodeListener {

    /**
     * Request code matched in onActivityResult to recognise the system folder-tree picker's
     * result.
     */
    public static final int REQUEST_CODE_OPEN_TREE = 1;
    private SharedPreferences preferences;

    /**
     * Kept in a field so the chooser's listener callbacks can dismiss the same dialog they were
     * opened from.
     */
    private DirectoryChooserFragment directoryChooser;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful tree-picker result on API 21 or later is handled; any other request or
        // result code does nothing here.
        if (requestCode == REQUEST_CODE_OPEN_TREE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resultCode == Activity.RESULT_OK) {
            // A disabled lock is left alone. Any other state becomes unlocked.
            if (MainActivity.lockState != MainActivity.STATE_LOCK_DISABLED)
                MainActivity.lockState = MainActivity.STATE_UNLOCKED;

            // A path is worked out from the returned tree URI so the folder can be shown and saved
            // as a plain path, next to the raw URI.
            Uri uri = data.getData();
            String path = FileUtil.getPathFromTreeUri(uri);
            // A tree with no file path, like a cancelled pick, keeps the folder in use.
            if (path == null)
                return;
            if (uri != null && path != null) {
                // The storage root resolves to "/", so fall back to its Download folder
                if (path.equals("/")) {
                    String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Checks the last character so no double slash is made, e.g.
                    // "/storage/emulated/0" becomes "/storage/emulated/0/" plus the Download
                    // folder name.
                    if (primaryExternalStoragePath.substring(primaryExternalStoragePath.length() - 1).equals("/"))
                        path = primaryExternalStoragePath + Environment.DIRECTORY_DOWNLOADS;
                    else
                        path = primaryExternalStoragePath + "/" + Environment.DIRECTORY_DOWNLOADS;
                }
            }
            storePathSummary.setText(path);
            // The tree URI goes to the default shared preferences, while the resolved path goes to
            // the preferences that AppUtils returns.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("uri_tree", uri.toString()).apply();
            preferences.edit().putString("store_path", path).apply();
            // A ".nomedia" file marks the folder so media scanners skip the recordings in it; it
            // is made only when missing.
            File hideFile = new File(path, ".nomedia");
            if (!hideFile.exists()) {
                try {
                    String uriTree = MyApplication.getUriTree();
                    // When a tree URI is available the marker is made through the document tree,
                    // otherwise as a plain file at the resolved path; any failure is only logged,
                    // and the new folder stays saved.
                    if (uriTree != null)
                        DocumentFile.fromTreeUri(getActivity(), Uri.parse(uriTree)).createFile("*", ".nomedia");
                    else
                        hideFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("Exception: " + e.toString());
                }
            }
            // Keeps read and write access to the picked tree after the app restarts, so later
            // recordings can still be written through the URI.
            requireContext().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable row in the layout gets this listener in bindViews, so every row needs
        // both a listener there and a case here.
        switch (v.getId()) {
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.about:
                showAbout();
                break;
            case R.id.show_notification:
                // The new state is the inverse of the switch, so tapping anywhere on the row flips
                // it and saves the result at once.
                boolean isShowNotification = !showNotificationSwitch.isChecked();
                showNotificationSwitch.setChecked(isShowNotification);
                preferences.edit().putBoolean("show_notification", isShowNotification).apply();
                break;
            case R.id.app_lock:
                // When the lock is on, the passcode screen is opened to turn it off; when it is
                // off, the screen sets a new password. The result comes back through onPasswordSet
                // or onPasswordDisabled.
                if (preferences.getBoolean("enable_app_lock", false))
                    showFragment(PassCodeFragment.newInstance("action_disable_pass", this), true);
                else
                    showFragment(PassCodeFragment.newInstance("action_set_password", this), true);
                break;
            case R.id.change_password:
                showFragment(PassCodeFragment.newInstance("action_set_password", this), true);
                break;
            case R.id.excluded_numbers:
                showFragment(ExcludedNumbersFragment.newInstance(), true);
                // The interstitial is shown only when the current millisecond count is even, so
                // roughly one visit in two shows it.
                if (System.currentTimeMillis() % 2 == 0)
                    ((MainActivity) requireActivity()).showFullAd();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.store_location:
                showStoreLocationPicker();
                break;
            case R.id.no_ads:
                String proPackageName = "com.lockscreen.recorder.callrecorder.pro";
                AppUtils.openStorePage(requireContext(), proPackageName);
                break;
            case R.id.video_recorder:
                AppUtils.openStorePage(requireContext(), "com.camera.recorder.hdvideorecord");
                break;

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preferences must be loaded and the views bound before the update calls below,
        // because each of them reads a preference and writes to a bound view.
        preferences = AppUtils.getPreferences(getActivity());
        setupToolbar(view);
        bindViews(view);
        // Besides the summary, this loads recordFromOptions, which the record-from dialog's click
        // handler indexes into.
        updateRecordFromSummary();
        updateAppLockState();
        updateNotificationState();
        updateLanguageSummary();
        // Besides the summary, this loads autoDeleteOptions, which the auto-delete dialog's click
        // handler needs.
        updateAutoDeleteSummary();
        updateStorePathSummary();
    }

    /**
     * Called by the passcode screen once a password is saved. It turns the switch on and enables
     * the change-password row, matching what updateAppLockState shows when the lock is on.
     */
    @Override
    public void onPasswordSet() {
        appLockSwitch.setChecked(true);
        changePasswordView.setEnabled(true);
        changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
    }

    /**
     * Called by the passcode screen when the lock is turned off. It clears the switch and greys
     * out the change-password row, so that row cannot be tapped.
     */
    @Override
    public void onPasswordDisabled() {
        appLockSwitch.setChecked(false);
        changePasswordView.setEnabled(false);
        changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }

    private TextView recordFromSummary, languageSummary, autoDeleteSummary, storePathSummary, changePasswordTitle;
    private SwitchCompat appLockSwitch, showNotificationSwitch;
    private View changePasswordView;

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves settings by popping the back stack, not by finishing the
                // activity.
                popBackStack();
            }
        });

        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_more_app) {
                    // Shows the more-apps dialog and an interstitial ad, and reports the menu item
                    // as handled. Any other item returns false.
                    MoreAppsDialog.show(requireActivity().getSupportFragmentManager());
                    ((MainActivity) requireActivity()).showFullAd();
                    return true;
                }
                return false;
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        recordFromSummary = view.findViewById(R.id.record_from_summary);
        languageSummary = view.findViewById(R.id.language_summary);
        changePasswordTitle = view.findViewById(R.id.title_change_pass);
        appLockSwitch = view.findViewById(R.id.switch_app_lock);
        showNotificationSwitch = view.findViewById(R.id.switch_show_notification);
        changePasswordView = view.findViewById(R.id.change_password);
        autoDeleteSummary = view.findViewById(R.id.summary_auto_delete);
        storePathSummary = view.findViewById(R.id.summary_path_store);
        view.findViewById(R.id.record_from).setOnClickListener(this);
        view.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        view.findViewById(R.id.change_password).setOnClickListener(this);
        view.findViewById(R.id.show_notification).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);
        view.findViewById(R.id.store_location).setOnClickListener(this);
        view.findViewById(R.id.no_ads).setOnClickListener(this);
        view.findViewById(R.id.video_recorder).setOnClickListener(this);
        // On API 28 and later the filters section is hidden. Below API 23 its summary gets a note
        // that it works only for incoming calls. API 23 to 27 keep the plain layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            view.findViewById(R.id.ll_filters).setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView filtersTitle = view.findViewById(R.id.text_summary_excluded_number);
            filtersTitle.setText(getString(R.string.setting_summary_excluded_numbers) + " (" + getString(R.string.only_work_incoming_call) + ")");
        }
    }

    private void showAbout() {
        try {
            // The version name is read from the package manager. Any failure, such as a missing
            // package entry, falls through to the catch block and shows an error toast.
            String versionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            String message = getString(R.string.msg_about) + ": " + versionName;
            dialog = DialogUtils.createAlertDialog(getActivity(), getString(R.string.nav_info), message);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("NameNotFoundException", e.toString());
            ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds the fragment on top of main_layout, not in place of this one, and puts the change on
     * the back stack, so going back returns to settings with its state kept.
     */
    public void showFragment(BaseDialogFragment fragment, boolean showAnim) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (showAnim)
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    private void showLanguageDialog() {
        try {
            String localeString = preferences.getString("language", null);
            // When no language has been saved, the device's current language code stands in, so
            // the dialog can still preselect a row.
            if (localeString == null) {
                localeString = Locale.getDefault().getLanguage();
            }

            String[] localeStrings = getResources().getStringArray(R.array.entries_list_language);
            final String[] localeName = new String[localeStrings.length];
            int pos = 0;
            // Each language code from the resource array is shown by its display name. The checked
            // row is the last entry whose code matches the saved one, ignoring case, e.g. a saved
            // "FR" matching an entry "fr" at index 2 gives pos 2. With no match, pos stays 0.
            for (int i = 0; i < localeStrings.length; i++) {
                Locale locale = new Locale(localeStrings[i]);
                localeName[i] = locale.getDisplayLanguage();
                if (localeString.equalsIgnoreCase(localeStrings[i]))
                    pos = i;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(localeName, pos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the language code is saved, and the toast asks for a restart.
                            // The language summary on this screen is not refreshed here.
                            preferences.edit().putString("language", localeStrings[which]).apply();
                            ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_btn_cancel, null);
            showDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] autoDeleteOptions;

    private void showAutoDeleteDialog() {
        // The saved value is an index into list_auto_delete, and 0 is the default when nothing has
        // been stored yet.
        int autoDeletePos = preferences.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, autoDeletePos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // autoDeleteOptions was loaded by updateAutoDeleteSummary during view creation,
                // and it must hold the same array the dialog lists for which to pick the right
                // label.
                autoDeleteSummary.setText(autoDeleteOptions[which]);
                preferences.edit().putInt("auto_delete_record", which).apply();
                // Index 0 turns auto-delete off. Any other index names its period in the toast,
                // e.g. index 2 gives the auto-delete message, then the label at index 2, then the
                // note that favourite files are excluded.
                if (which == 0)
                    ToastHelper.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_LONG);
                else
                    ToastHelper.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteOptions[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_LONG);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private void showStoreLocationPicker() {
        // API 21 and later use the system document-tree picker, whose result arrives in
        // onActivityResult. Older versions use the bundled directory chooser dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_CODE_OPEN_TREE);
        } else {
            // The chooser offers to make a new folder named "CallRecorder", and the user may edit
            // that name before creating it.
            DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("CallRecorder")
                    .allowNewDirectoryNameModification(true)
                    .build();
            directoryChooser = DirectoryChooserFragment.newInstance(config);
            directoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String path) {
                    // Unlike the tree picker, this path saves only "store_path" and no tree URI,
                    // then shows the path and dismisses the chooser.
                    AppUtils.getPreferences(getActivity()).edit().putString("store_path", path).apply();
                    storePathSummary.setText(path);
                    directoryChooser.dismiss();
                    // As in onActivityResult, a ".nomedia" marker is made only when missing, and a
                    // failure is only logged.
                    File hideFile = new File(path, ".nomedia");
                    if (!hideFile.exists()) {
                        try {
                            hideFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log("Exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onCancelChooser() {
                    directoryChooser.dismiss();
                }
            });
            // The chooser is shown through the activity's framework fragment manager, not the
            // support one used elsewhere in this class.
            directoryChooser.show(requireActivity().getFragmentManager(), null);
        }
    }

    /**
     * The change-password row is usable only while the app lock is on, and its title colour shows
     * that state: the normal title colour when on, the disabled colour when off.
     */
    private void updateAppLockState() {
        boolean isChecked = preferences.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(isChecked);
        changePasswordView.setEnabled(isChecked);
        if (isChecked)
            changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        else
            changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }

    private void updateNotificationState() {
        boolean isChecked = preferences.getBoolean("show_notification", false);
        showNotificationSwitch.setChecked(isChecked);
    }

    private void updateAutoDeleteSummary() {
        int pos = preferences.getInt("auto_delete_record", 0);
        autoDeleteOptions = getResources().getStringArray(R.array.list_auto_delete);
        // The saved index is used directly on the array, e.g. a stored 1 shows the second label of
        // list_auto_delete.
        autoDeleteSummary.setText(autoDeleteOptions[pos]);
    }

    private void updateStorePathSummary() {
        // Shows the path that AppUtils resolves for recordings, not the raw "store_path"
        // preference.
        storePathSummary.setText(AppUtils.getRecordPath(getActivity()));
    }

    private void updateLanguageSummary() {
        try {
            String localeString = preferences.getString("language", null);
            if (localeString == null) {
                localeString = Locale.getDefault().getLanguage();
            }
            // The language code is turned into a Locale only to show its display name, with the
            // same device-language fallback as the dialog.
            Locale locale = new Locale(localeString);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] recordFromOptions;


    @SuppressLint({"StringFormatInvalid", "SetTextI18n"})
    private void updateRecordFromSummary() {
        int recordPos = preferences.getInt("record_from", 0);
        recordFromOptions = getResources().getStringArray(R.array.list_record_from);
        // The summary is the fixed prefix, a space, then the chosen label, e.g. a saved 1 gives
        // the prefix followed by the second entry of list_record_from.
        recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[recordPos]);
    }

    private void showRecordFromDialog() {
        int recordPos = preferences.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // The choice is saved as its index into list_record_from, and the summary is rebuilt from
        // recordFromOptions in the same form that updateRecordFromSummary uses.
        builder.setSingleChoiceItems(R.array.list_record_from, recordPos, new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which]);
                preferences.edit().putInt("record_from", which).apply();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

}
