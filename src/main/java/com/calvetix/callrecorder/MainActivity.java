/*
 * Hosts the recorder's screens in R.id.main_layout and drives three flows around them: startup,
 * app lock and multi-select. onCreate applies the saved language, prepares exitAd and fullAd, sets
 * lockState and calls checkPermissions, which reaches setupMain either directly or from the Dexter
 * callback; setupMain then shows either a PassCodeFragment or the SplashFragment. The static
 * lockState moves between the four STATE_ constants across onCreate, setupMain, onResume and
 * onStop, and onUnlocked removes the pass code screen. Selection runs through one ActionMode whose
 * callback sends refresh, select-all and delete to MainFragment's current page,
 * CallHistoryFragment or SearchFragment, whichever is on top.
 */
package com.calvetix.callrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bsoft.core.d0;
import com.bsoft.core.r;
import com.bsoft.core.u;
import com.bsoft.core.x;
import com.bsoft.core.y;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.fragment.BaseDialogFragment;
import com.calvetix.callrecorder.fragment.CallActionSheet;
import com.calvetix.callrecorder.fragment.CallHistoryFragment;
import com.calvetix.callrecorder.fragment.CallListFragment;
import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.fragment.PassCodeFragment;
import com.calvetix.callrecorder.fragment.SearchFragment;
import com.calvetix.callrecorder.fragment.SplashFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.ringdroid.RingdroidEditorFragment;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    // App lock states held in lockState.
    public static final int STATE_LOCKED = 16;
    public static final int STATE_PASSWORD_SHOWN = 17;
    public static final int STATE_UNLOCKED = 18;
    public static final int STATE_LOCK_DISABLED = 19;

    /**
     * Public and static; onResume sets it true and onStop sets it false.
     */
    public static boolean isInForeground = false;
    /**
     * Non-null only while selection mode is active: startSelectionMode sets it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private ActionModeCallback modeCallback;
    /**
     * True when setupMain added the pass code screen at startup, so onUnlocked must then show the
     * SplashFragment; false when onResume added it over a screen that is already there.
     */
    private boolean openHomeAfterUnlock;
    /**
     * Last dialog built by showAlertDialog, kept so onPause can dismiss it.
     */
    private AlertDialog dialog;
    private x exitAd;
    /**
     * Page index inside MainFragment, used to find the CallListFragment that holds the selection;
     * starts at 0 and changes through setCurrentPage.
     */
    private int currentPage = 0;
    /**
     * Static, so the value outlives this instance and a recreated activity starts from it;
     * onCreate and setupMain set it again from the enable_app_lock preference.
     */
    public static int lockState = STATE_UNLOCKED;
    private u fullAd = null;

    /**
     * Turns refresh off on the fragment on top while items are selected, and turns it back on with
     * the selection cleared when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            // Looks up whatever fragment is in main_layout now; for MainFragment the list is the
            // one on currentPage, and a null result from getCallListFragment is skipped.
            Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                CallListFragment callListFragment = mainFragment.getCallListFragment(MainActivity.this.currentPage);
                if (callListFragment != null) {
                    callListFragment.setRefreshEnabled(false);
                }
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(false);
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setRefreshEnabled(false);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that startSelectionMode can open a new mode and updateSelectedCount
            // stops touching the finished one.
            MainActivity.this.actionMode = null;
            Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                CallListFragment callListFragment = mainFragment.getCallListFragment(MainActivity.this.currentPage);
                if (callListFragment != null) {
                    callListFragment.setRefreshEnabled(true);
                    callListFragment.clearSelection();
                }
                // Paired with LOCK_MODE_LOCKED_CLOSED in startSelectionMode.
                mainFragment.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(true);
                ((CallHistoryFragment) fragment).clearSelection();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setRefreshEnabled(true);
                ((SearchFragment) fragment).clearSelection();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells ActionMode the menu was not changed, so invalidate() from
            // updateSelectedCount leaves the menu items as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_delete) {
                MainActivity.this.showDeleteDialog();
                return true;
            } else if (id != R.id.action_select_all) {
                // Items other than delete and select all are left unhandled.
                return false;
            } else {
                Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment instanceof MainFragment) {
                    CallListFragment callListFragment = ((MainFragment) fragment).getCallListFragment(MainActivity.this.currentPage);
                    // When toggleSelectAll() returns false, the mode is finished; an empty list
                    // takes this path.
                    if (callListFragment != null && !callListFragment.toggleSelectAll()) {
                        MainActivity.this.actionMode.finish();
                    }
                } else if (fragment instanceof CallHistoryFragment) {
                    if (!((CallHistoryFragment) fragment).toggleSelectAll()) {
                        MainActivity.this.actionMode.finish();
                    }
                } else if ((fragment instanceof SearchFragment) && !((SearchFragment) fragment).toggleSelectAll()) {
                    MainActivity.this.actionMode.finish();
                }
                return true;
            }
        }
    }

    /**
     * Asks for the six runtime permissions in one batch. If all are already granted, setupMain
     * runs at once with hasAccess false; otherwise it runs from the Dexter callback with hasAccess
     * true. Any denial goes to showPermissionDeniedDialog instead of setupMain.
     */
    private void checkPermissions() {
        String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        if (hasPermissions(permissions)) {
            setupMain(false);
        } else {
            Dexter.withActivity(this).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
                    // Continues the request without showing a rationale screen of its own, so the
                    // system prompt appears again.
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        MainActivity.this.setupMain(true);
                    } else {
                        MainActivity.this.showPermissionDeniedDialog();
                    }
                }
            }).check();
        }
    }

    /**
     * The banner container is shown or hidden by the callback: a(int) sets it GONE and l() sets it
     * VISIBLE. fullAd built here replaces the one made in onCreate, and a() is called on it at
     * once, as in onCreate.
     */
    private void loadAds() {
        r.a(this, findViewById(R.id.ad_banner_container)).a(new r.b_2() {
            @Override
            public void a(int errorCode) {
                MainActivity.this.findViewById(R.id.ad_banner_container).setVisibility(View.GONE);
            }

            @Override
            public void l() {
                MainActivity.this.findViewById(R.id.ad_banner_container).setVisibility(View.VISIBLE);
            }
        }).a(getString(R.string.admob_banner_id)).a();
        this.fullAd = u.a(getApplicationContext()).a(getResources().getString(R.string.admob_full_ad_id)).b(false);
        this.fullAd.a();
    }

    /**
     * Counts resumes in PREF_COUNT_PRO, starting at 1. y.a is reached only when the count is a
     * multiple of 4 and the current millisecond time is divisible by 3, so at counts 4, 8, 12
     * about one time in three. The counter is stored after the check: the first resume checks 1
     * and stores 2.
     */
    private void maybeShowProDialog() {
        int count = AppUtils.getPreferences(this).getInt("PREF_COUNT_PRO", 1);
        if (count % 4 == 0 && System.currentTimeMillis() % 3 == 0) {
            y.a(this, "com.media.auto.callrecorder.pro", 3);
        }
        AppUtils.getPreferences(this).edit().putInt("PREF_COUNT_PRO", count + 1).apply();
    }

    /**
     * Passes request code 8216, which onActivityResult answers by running checkPermissions again;
     * the click listener given here finishes the activity.
     */
    private void showPermissionDeniedDialog() {
        y.a(this, 8216, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
    }

    /**
     * hasAccess is true only when called from the permission callback. That path uses
     * commitAllowingStateLoss because the callback can arrive after the activity state is saved,
     * where commit() would throw; the direct path uses commit().
     */
    private void setupMain(boolean hasAccess) {
        // The service starts only when enable_record is on; MyApplication sets it true on first
        // launch.
        if (AppUtils.getPreferences(this).getBoolean("enable_record", false)) {
            startService(new Intent(this, CallRecorderService.class));
        }
        String folderPath = AppUtils.getRecordPath(this);
        // Keep recordings out of the media scanner.
        if (!new File(folderPath + "/.nomedia").exists()) {
            try {
                String uriString = MyApplication.getUriTree();
                // With a saved tree URI on Lollipop or later the marker is created through the
                // document tree, otherwise through java.io.File; the existence check above always
                // uses the plain path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriString != null) {
                    DocumentFile.fromTreeUri(this, Uri.parse(uriString)).createFile("*", ".nomedia");
                } else {
                    new File(folderPath, ".nomedia").createNewFile();
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so setup goes on without the marker file.
                e.printStackTrace();
                Logger.logError("Exception: " + e.toString());
            }
        }
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)) {
            lockState = STATE_LOCKED;
        } else {
            lockState = STATE_LOCK_DISABLED;
        }
        loadAds();
        this.modeCallback = new ActionModeCallback();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The pass code is added onto the back stack so that onUnlocked can pop it; moving to
        // STATE_PASSWORD_SHOWN stops onResume from adding a second one.
        if (lockState == STATE_LOCKED) {
            transaction.add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null)).addToBackStack(null);
            this.openHomeAfterUnlock = true;
            lockState = STATE_PASSWORD_SHOWN;
        } else {
            transaction.replace(R.id.main_layout, SplashFragment.newInstance());
        }
        if (hasAccess) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Pops the pass code entry. SplashFragment replaces it only in the startup case; after a
     * resume, the screen underneath is already in place.
     */
    public void onUnlocked() {
        getSupportFragmentManager().popBackStack();
        if (this.openHomeAfterUnlock) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, SplashFragment.newInstance()).commit();
        }
    }

    /**
     * Cancel only closes the dialog and keeps the selection; OK deletes the selected calls in the
     * fragment on top and then ends selection mode.
     */
    public void showDeleteDialog() {
        showAlertDialog(new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(R.string.action_delete).setMessage(R.string.confirm_delete_record).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment instanceof MainFragment) {
                    CallListFragment callListFragment = ((MainFragment) fragment).getCallListFragment(MainActivity.this.currentPage);
                    if (callListFragment != null) {
                        callListFragment.deleteSelectedCalls();
                    }
                } else if (fragment instanceof CallHistoryFragment) {
                    ((CallHistoryFragment) fragment).deleteSelectedCalls();
                } else if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).deleteSelectedCalls();
                }
                MainActivity.this.actionMode.finish();
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }));
    }

    /**
     * Does nothing while fullAd is null; onCreate and loadAds set it.
     */
    public void showFullAd() {
        if (this.fullAd != null) {
            this.fullAd.b();
        }
    }

    /**
     * Ends any selection first, so a selection never carries over to another page's list.
     */
    public void setCurrentPage(int index) {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
        this.currentPage = index;
    }

    /**
     * A count of zero ends the mode. Otherwise the count becomes the title, so 3 shows "3", and
     * invalidate() asks the callback's onPrepareActionMode to run again.
     */
    public void updateSelectedCount(int selectCount) {
        if (this.actionMode != null) {
            if (selectCount == 0) {
                this.actionMode.finish();
                return;
            }
            this.actionMode.setTitle(String.valueOf(selectCount));
            this.actionMode.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Found by tag; when the fragment is missing or of another type, the instanceof checks
        // below fail and the result is ignored.
        Fragment actionSheet = getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        // Request codes 197 to 199 act only when resultCode is RESULT_OK; 8216
        // re-checks permissions whatever the result.
        if (requestCode == 199 && resultCode == RESULT_OK) {
            if (actionSheet instanceof CallActionSheet) {
                ((CallActionSheet) actionSheet).connectDrive();
            }
        } else if (requestCode == 198 && resultCode == RESULT_OK) {
            if (actionSheet instanceof CallActionSheet) {
                ((CallActionSheet) actionSheet).handleDriveResponse(data);
            }
        } else if (requestCode == 197 && resultCode == RESULT_OK) {
            if (actionSheet instanceof CallActionSheet) {
                ((CallActionSheet) actionSheet).connectDrive();
            }
        } else if (requestCode == 8216) {
            checkPermissions();
        }
    }

    /**
     * Back is handled only when a BaseDialogFragment or a RingdroidEditorFragment is on top; super
     * is not called, so with any other fragment on top back does nothing here.
     */
    @Override
    public void onBackPressed() {
        Fragment sheet = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (sheet instanceof BaseDialogFragment) {
            ((BaseDialogFragment) sheet).popBackStack();
        } else if (sheet instanceof RingdroidEditorFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in Settings is applied at each start, before any view or date is made.
        String language = AppUtils.getPreferences(this).getString("language", null);
        if (language != null) {
            Locale.setDefault(new Locale(language));
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(Locale.getDefault());
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_main);
        // exitAd gets a callback whose a() finishes the activity; showExitAd calls b() on it.
        this.exitAd = new x.b_2(this, getString(R.string.native_advanced_id), new d0() {
            @Override
            public void a() {
                MainActivity.this.finish();
            }
        }).a(false).b(false).a();
        SharedPreferences prefs = AppUtils.getPreferences(this);
        this.fullAd = u.a(this).a(getResources().getString(R.string.admob_full_ad_id)).b(false);
        this.fullAd.a();
        // lockState is set before checkPermissions, so it has a value even while setupMain waits
        // on the permission prompt.
        if (prefs.getBoolean("enable_app_lock", false)) {
            lockState = STATE_LOCKED;
        } else {
            lockState = STATE_LOCK_DISABLED;
        }
        checkPermissions();
    }

    @Override
    protected void onPause() {
        // With app lock on, leaving the screen ends selection mode and closes the dialog from
        // showAlertDialog; with app lock off, both survive the pause.
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false) && this.actionMode != null) {
            this.actionMode.finish();
        }
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so PREF_COUNT_PRO counts resumes, not launches.
        maybeShowProDialog();
        isInForeground = true;
        // Only STATE_LOCKED adds the pass code here; openHomeAfterUnlock false means onUnlocked
        // just pops it, showing the screen that was already there.
        if (lockState == STATE_LOCKED) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null)).addToBackStack(null).commit();
            this.openHomeAfterUnlock = false;
            lockState = STATE_PASSWORD_SHOWN;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInForeground = false;
        // On stop, STATE_UNLOCKED goes back to STATE_LOCKED, so coming back after onStop shows the
        // pass code; a disabled lock stays off, and a pass code already shown is not added again.
        if (lockState != STATE_LOCK_DISABLED && lockState != STATE_PASSWORD_SHOWN) {
            lockState = STATE_LOCKED;
        }
    }

    public void showExitAd() {
        this.exitAd.b();
    }

    /**
     * A second call while the mode is active does nothing; the drawer stays locked closed until
     * onDestroyActionMode unlocks it.
     */
    public void startSelectionMode() {
        if (this.actionMode == null) {
            this.actionMode = startSupportActionMode(this.modeCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public void finishSelectionMode() {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    /**
     * Below Android M permissions are granted at install, so this returns true. The &&
     * short-circuits: after the first denied permission, checkSelfPermission is not called again.
     * An empty list gives true.
     */
    private boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean success = true;
        for (String permission : permissions) {
            success = success && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return success;
    }

    private void showAlertDialog(AlertDialog.Builder aBuilder) {
        this.dialog = aBuilder.create();
        // getWindow() can be null, so the animation is set only when a window exists, and always
        // before show().
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        this.dialog.show();
    }
}
