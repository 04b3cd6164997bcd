/*
 * Walks the main activity through launch, the permission prompt, the drawer, the toolbar's format
 * and bitrate choices, the settings screen, the excluded-numbers list and the language setting
 * under Robolectric. Each test checks saved preferences, started services, dialogs and toasts.
 * setUp and tearDown reset two statics around each test and keep the default locale. prefs is read
 * back after each action. Each click helper ends with step, so work the click posts to the main
 * looper, delayed posts included, has run before the next assertion. dialog and pick act on the
 * latest dialog shown.
 */
package com.calvetix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.callrecorder.fragment.ExcludedNumbersFragment;
import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.fragment.SettingFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.media.auto.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Start, home, toolbar, settings and leaving, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {
    /**
     * The default locale at the start of the test, put back in tearDown so a default changed
     * during a test is not seen by the next one.
     */
    private Locale defaultLocale;
    private Application app;
    private SharedPreferences prefs;

    /** Statics that outlive Robolectric's per-test application are pointed at this test's one. */
    static void resetStatics(Application app) throws Exception {
        // Both statics last across tests in one process, so they are set by reflection. Passing
        // null in tearDown leaves no test's application behind.
        Field db = CallDatabaseHelper.class.getDeclaredField("_instance");
        db.setAccessible(true);
        db.set(null, null);
        Field instance = MyApplication.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, app);
    }

    @Before
    public void setUp() throws Exception {
        defaultLocale = Locale.getDefault();
        // Robolectric's application for this test. The statics are reset before prefs is read from
        // it.
        app = RuntimeEnvironment.getApplication();
        resetStatics(app);
        prefs = AppUtils.getPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(defaultLocale);
        resetStatics(null);
    }

    /** Runs the main looper with its clock moving, so delayed posts and frames run too. */
    static void step() {
        // idleFor moves the looper clock 400 ms while running its tasks, so work posted with a
        // delay of up to 400 ms runs as well as work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        step();
    }

    static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The item view is built fresh from the adapter, and the position also serves as the row
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        step();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends View> T view(MainActivity activity, int id) {
        // Searches only the current screen's fragment view, so the id must belong to the screen
        // shown. The return type is taken from the caller.
        return StartApp.screen(activity).requireView().findViewById(id);
    }

    static void clickView(MainActivity activity, int id) {
        view(activity, id).performClick();
        step();
    }

    @Test
    public void startRunsDefaultsServiceNomediaAndShowsFourTabs() {
        // The record preference is already on before any activity starts.
        assertTrue(prefs.getBoolean("enable_record", false));
        MainActivity activity = StartApp.launch();

        TabLayout tabs = view(activity, R.id.tab_layout);
        // Tab titles in order; the count check catches extra tabs.
        String[] titles = {"All", "Incoming", "Outgoing", "Favorite"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        // The recorded start intent is run through a built service, whose onStartCommand must post
        // a foreground notification.
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A .nomedia file must exist in the record folder after start.
        assertTrue(new File(AppUtils.getRecordPath(app), ".nomedia").exists());
    }

    @Test
    public void refusedPermissionOffersSettingsThenFinishes() {
        // Built without StartApp.launch, so the permission prompt is left for refusePrompt to
        // answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        refusePrompt(activity);
        AlertDialog permissionDialog = dialog();
        assertEquals(activity.getString(R.string.msg_permissions_needed), message(permissionDialog).toString());

        click(permissionDialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting opens this app's details screen in system settings for a result. The activity
        // stays open while that screen is up.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(8216, settings.requestCode);
        assertFalse(activity.isFinishing());

        // Back from the settings screen the permissions are checked again, and still refused.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        refusePrompt(activity);
        AlertDialog again = dialog();
        // A new dialog is showing, not the first one again.
        assertTrue(again != permissionDialog && again.isShowing());
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    private static void refusePrompt(MainActivity activity) {
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt activity is started from the recorded intent. Every permission in
        // StartApp.PERMISSIONS is then answered with -1, PackageManager's PERMISSION_DENIED.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
        step();
        int[] refused = new int[StartApp.PERMISSIONS.length];
        Arrays.fill(refused, -1);
        dexter.onRequestPermissionsResult(42, StartApp.PERMISSIONS, refused);
        // Finishing the prompt and stepping lets the refusal reach the activity, which then shows
        // the dialog that the caller reads.
        dexter.finish();
        step();
    }

    @Test
    public void drawerSwitchInfoAndLeaving() {
        MainActivity activity = StartApp.launch();
        // Forgets the start made at launch, so the next started service is the stop request.
        shadowOf(app).clearStartedServices();

        SwitchCompat recordSwitch = view(activity, R.id.btn_enable_record);
        // Turning recording off asks for confirmation first.
        recordSwitch.performClick();
        step();
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.msg_disable_call_recorder), message(confirm).toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("enable_record", true));
        assertFalse(recordSwitch.isChecked());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action_stop_foreground", stop.getAction());
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, stop).create().startCommand(0, 1).get();
        // The stop action makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Turning it on again starts the service in the foreground at once.
        recordSwitch.performClick();
        step();
        assertTrue(prefs.getBoolean("enable_record", false));
        // No confirmation is asked this time: the preference and the start request follow the
        // click at once.
        assertEquals("action_start_foreground", shadowOf(app).getNextStartedService().getAction());

        clickView(activity, R.id.nav_info);
        // The about text is followed by the build's version name.
        assertEquals(activity.getString(R.string.msg_about) + ": " + BuildConfig.VERSION_NAME, message(dialog()).toString());

        DrawerLayout drawer = view(activity, R.id.drawer_layout);
        // The drawer is opened without animation. requestLayout and a step let the layout apply
        // the open state before it is checked.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.requestLayout();
        step();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back closes the open drawer instead of leaving.
        activity.onBackPressed();
        // The host draws no frames, so the closing slide is run here.
        for (int i = 0; i < 10; i++) {
            step();
            // Each round moves the clock 400 ms and then advances the drawer's slide through
            // computeScroll; ten rounds close it fully.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back asks before leaving, and accepting finishes the activity.
        activity.onBackPressed();
        step();
        AlertDialog exit = dialog();
        assertEquals(activity.getString(R.string.msg_exit_app), message(exit).toString());
        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formatAndBitrateChoicesAreSaved() {
        MainActivity activity = StartApp.launch();
        Toolbar toolbar = view(activity, R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_format, 0);
        step();
        AlertDialog format = dialog();
        // There are three formats. Index 2 is saved as format_type 2, and the toast names ogg.
        assertEquals(3, format.getListView().getCount());
        pick(format, 2);
        assertEquals(2, prefs.getInt("format_type", 0));
        assertTrue(toast().endsWith(" ogg"));

        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        step();
        AlertDialog bitrate = dialog();
        // The bitrate dialog lists the ogg entries because the saved format is ogg.
        assertEquals(app.getResources().getStringArray(R.array.list_bitrate_ogg).length, bitrate.getListView().getCount());
        // The index, 3, is stored as is, and its rate, 128 kbit/s here, is stored separately as
        // bitrate_value.
        pick(bitrate, 3);
        assertEquals(3, prefs.getInt("bitrate", 0));
        assertEquals(128, prefs.getInt("bitrate_value", 0));

        // A new format resets the bitrate, whose list then follows that format.
        toolbar.getMenu().performIdentifierAction(R.id.action_format, 0);
        step();
        pick(dialog(), 0);
        assertEquals(0, prefs.getInt("format_type", 2));
        // bitrate_value drops to 0 after the format change; the default of -1 proves the value was
        // written.
        assertEquals(0, prefs.getInt("bitrate_value", -1));
        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        step();
        AlertDialog mp3 = dialog();
        // There are seven mp3 rates, and the last one, index 6, is stored as 320.
        assertEquals(7, mp3.getListView().getCount());
        pick(mp3, 6);
        assertEquals(320, prefs.getInt("bitrate_value", 0));
    }

    /**
     * Launches the app and taps the drawer's settings item. The check fails if any other screen
     * opened.
     */
    private static MainActivity openSettings() {
        MainActivity activity = StartApp.launch();
        clickView(activity, R.id.nav_setting);
        assertTrue(StartApp.screen(activity) instanceof SettingFragment);
        return activity;
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        MainActivity activity = openSettings();
        // The path summary starts at the app's record folder.
        assertEquals(AppUtils.getRecordPath(app), ((TextView) view(activity, R.id.summary_path_store)).getText().toString());
        // A picked folder that has no file path keeps the folder in use.
        clickView(activity, R.id.store_location);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/document/7")));
        step();
        assertEquals(AppUtils.getRecordPath(app), ((TextView) view(activity, R.id.summary_path_store)).getText().toString());

        clickView(activity, R.id.record_from);
        pick(dialog(), 1);
        // Each choice is stored as the picked index, except language, which is stored as a
        // language code.
        assertEquals(1, prefs.getInt("record_from", 0));
        clickView(activity, R.id.show_notification);
        // One tap leaves show_notification off.
        assertFalse(prefs.getBoolean("show_notification", true));
        clickView(activity, R.id.auto_delete_record);
        pick(dialog(), 3);
        assertEquals(3, prefs.getInt("auto_delete_record", 0));
        clickView(activity, R.id.language);
        pick(dialog(), 3);
        assertEquals("fr", prefs.getString("language", null));
        // The toast says the language change waits for a restart;
        // chosenLanguageDatesTheDayHeadersAtNextStart checks that next start.
        assertEquals(activity.getString(R.string.restart_to_apply_change), toast());

        // Back to home and into Settings again: every row shows what was saved.
        activity.onBackPressed();
        // Back leaves settings for home, and opening settings again builds its rows anew.
        step();
        assertTrue(StartApp.screen(activity) instanceof MainFragment);
        clickView(activity, R.id.nav_setting);
        String[] from = app.getResources().getStringArray(R.array.list_record_from);
        // The summary ends with the picked entry, after some leading text.
        assertTrue(((TextView) view(activity, R.id.record_from_summary)).getText().toString().endsWith(" " + from[1]));
        assertFalse(((SwitchCompat) view(activity, R.id.switch_show_notification)).isChecked());
        assertEquals(app.getResources().getStringArray(R.array.list_auto_delete)[3], ((TextView) view(activity, R.id.summary_auto_delete)).getText().toString());
        // The language row shows the saved code's display name in the default locale.
        assertEquals(new Locale("fr").getDisplayLanguage(), ((TextView) view(activity, R.id.language_summary)).getText().toString());
    }

    @Test
    public void excludedNumbersAreCheckedAddedAndDeleted() throws Exception {
        // A photo saved for a number (as CallReceiver and the contact picker save it) shows on its row.
        File photo = new File(app.getFilesDir(), "777.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppUtils.getContactPhotoPrefs(app).edit().putString("777", Uri.fromFile(photo).toString()).apply();
        MainActivity activity = openSettings();
        clickView(activity, R.id.excluded_numbers);
        assertTrue(StartApp.screen(activity) instanceof ExcludedNumbersFragment);

        // Blank input and input with letters are each refused with their own message and store
        // nothing.
        addNumber(activity, "  ");
        assertEquals(activity.getString(R.string.msg_number_empty), toast());
        addNumber(activity, "12a4");
        assertEquals(activity.getString(R.string.msg_incorrect_phone_number_format), toast());
        // The space is dropped, so 555 123 is stored as 555123.
        addNumber(activity, "555 123");
        addNumber(activity, "777");
        // Numbers are kept in the order they were added, each followed by a semicolon.
        assertEquals("555123;777;", prefs.getString("excluded_numbers", null));
        // The same number again is refused, and the stored string stays unchanged.
        addNumber(activity, "555123");
        assertEquals(activity.getString(R.string.msg_exist_number), toast());
        assertEquals("555123;777;", prefs.getString("excluded_numbers", null));
        // 9555123 ends with 555123 but is a separate entry, used to check the delete below.
        addNumber(activity, "9555123");

        RecyclerView list = view(activity, R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Tapping row 0, which is 555123, selects it, and the toolbar title shows the selection
        // count.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_contact).performClick();
        step();
        Toolbar toolbar = view(activity, R.id.toolbar);
        assertEquals("1", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        step();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the whole entry goes; the longer number that ends in it stays.
        assertEquals("777;9555123;", prefs.getString("excluded_numbers", null));
        // Two rows remain.
        assertEquals(2, list.getAdapter().getItemCount());
        step();
        // Row 0 is now 777, the number with a saved photo, and its ic_people view is hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ic_people).getVisibility());
    }

    private static void addNumber(MainActivity activity, String number) {
        // The action button offers a choice, and option 0 leads to the dialog with the text field.
        clickView(activity, R.id.btn_action);
        pick(dialog(), 0);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.edit_text)).setText(number);
        click(add, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void chosenLanguageDatesTheDayHeadersAtNextStart() throws Exception {
        // fr is saved before launch, so the activity starts with it.
        prefs.edit().putString("language", "fr").apply();
        // Three days back: 3 × 24 × 60 × 60 × 1000 = 259200000 ms.
        long callAt = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        File record = new File(AppUtils.getRecordPath(app), "555123_old.mp3");
        assertTrue(record.createNewFile());
        // The day key is written as yyyyMMdd in the US locale, whatever the app's language.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(callAt));
        CallDatabaseHelper.getInstance(app).insertCall(new Call("555123", null, Call.INCOMING_CALL, callAt, "", false, record.getAbsolutePath(), 1000, day));

        MainActivity activity = StartApp.launch();
        MainFragment home = (MainFragment) StartApp.screen(activity);
        // Tab 0 is All, which holds the inserted incoming call.
        RecyclerView list = home.getCallListFragment(0).requireView().findViewById(R.id.rv_call);
        // Two items: the day header at position 0 and the call row below it.
        StartApp.waitFor(activity, () -> list.getAdapter().getItemCount() == 2);
        step();
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.section_text);
        // The header must be the call date, formatted with French day and month names.
        assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy", new Locale("fr")).format(new Date(callAt)), header.getText().toString());
    }
}
