/*
 * Robolectric tests that write recording files with their database rows, launch the app through
 * StartApp, and then drive the home list, the player screen and the call action sheet the way a
 * user would. Each test seeds its rows before launch() so that the first background load of the
 * list already sees them. After each click the helpers run the main looper so that the views and
 * the database are settled before they are checked. The database helper singleton is reset before
 * each test. StartApp.controller holds the launched activity so that a test can recreate it.
 */
package com.calvetix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.callrecorder.fragment.CallActionSheet;
import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.fragment.PlayRecordFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.model.Call;
import com.media.auto.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Playing a recording and the call action sheet, reached from the home list. */
@RunWith(RobolectricTestRunner.class)
public class RecordActionsTest {
    /**
     * The phone number of the seeded recordings; "84" + NUMBER is a different number that contains
     * it.
     */
    static final String NUMBER = "0901234567";

    /**
     * Runs before each test, so the first db() call in seed builds a new helper.
     */
    @Before
    public void freshDatabase() {
        // The helper is a static singleton that would keep the last test's database open.
        ReflectionHelpers.setStaticField(CallDatabaseHelper.class, "_instance", null);
    }

    /**
     * Returns the singleton for the Robolectric application; after the reset, the first call
     * creates it.
     */
    static CallDatabaseHelper db() {
        return CallDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A recording file in the recordings folder and its row, made ago ms before now. */
    static Call seed(String number, String name, int type, long ago, String fileName, byte[] bytes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file sits in the folder that AppUtils.getRecordPath gives, and the row stores its
        // absolute path, which the player, share and delete steps later read.
        File file = new File(AppUtils.getRecordPath(app), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // A larger ago gives an older call: with ago 60000 and 120000, the first call is one
        // minute newer than the second and is listed above it.
        long at = System.currentTimeMillis() - ago;
        Call call = new Call(number, name, type, at, "", false, file.getAbsolutePath(), 10000,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(at)));
        // The id returned by the insert is kept on the Call, so that getCallById and the
        // played_record_ids check can find the same row.
        call.setId((int) db().insertCall(call));
        return call;
    }

    /** The All tab's list, once it shows rows (section header + rows). */
    static RecyclerView list(MainActivity activity, int rows) {
        // Tab 0's fragment, taken from the MainFragment that is on screen.
        RecyclerView list = ((MainFragment) StartApp.screen(activity)).getCallListFragment(0).getView().findViewById(R.id.rv_call);
        // Rows load in the background, so the test pumps the looper until the count matches and
        // then asserts, because waitFor gives up silently after 30 s.
        StartApp.waitFor(activity, () -> list.getAdapter().getItemCount() == rows);
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    static View row(RecyclerView list, int position) {
        // A row is bound only once it is laid out, and findViewHolderForAdapterPosition returns
        // null otherwise, so the list is scrolled there and the looper runs once.
        list.scrollToPosition(position);
        StartApp.idle(1);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the action sheet from a row's more button and returns its content. */
    static View openSheet(MainActivity activity, View row) {
        row.findViewById(R.id.btn_more).performClick();
        StartApp.idle(2);
        // The sheet is found by its tag after idle(2) has let the fragment transaction commit and
        // its dialog show.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        // The root of the add-to-favourites item is the sheet's whole content, so the other action
        // ids can be found from it.
        return sheet.getDialog().findViewById(R.id.action_add_to_fav).getRootView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        StartApp.idle(2);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the latest dialog's edit_text unless typed is null, as in the delete confirmation, and
     * then presses the positive button.
     */
    static void answer(String typed) {
        AlertDialog dialog = latestDialog();
        if (typed != null) {
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(2);
    }

    @Test
    public void playsTheRecordingsOfOneNumber() throws Exception {
        // The list puts the newest call first, so row 1 is a (1 min ago), row 2 is b, row 3 is c
        // and row 4 is d, with row 0 as the section header.
        Call a = seed(NUMBER, null, 1, 60000, "a.mp3", new byte[]{1});
        Call b = seed(NUMBER, null, 2, 120000, "b.mp3", new byte[]{2});
        Call c = seed(NUMBER, null, 1, 180000, "c.mp3", new byte[]{3});
        // Another number that holds NUMBER: not one of this number's recordings.
        seed("84" + NUMBER, null, 2, 240000, "d.mp3", new byte[]{4});
        int[] durations = {10000, 20000, 30000};
        Call[] calls = {a, b, c};
        // Gives each file the duration the media player shadow reports once it is opened: 10 s for
        // a, 20 s for b and 30 s for c.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(calls[i].getFilePath()), new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
        MainActivity activity = StartApp.launch();
        RecyclerView home = list(activity, 5);
        for (int i = 1; i <= 4; i++) {
            // Before anything is played, every recording row shows the new badge.
            assertEquals(View.VISIBLE, row(home, i).findViewById(R.id.text_new).getVisibility());
        }

        // A tap on b's row opens the player on b, with the list of this number's recordings.
        click(row(home, 2), R.id.item_call);
        PlayRecordFragment play = (PlayRecordFragment) StartApp.screen(activity);
        View view = play.getView();
        RecyclerView plays = view.findViewById(R.id.rv_call);
        // Only a, b and c are in the player's list; d's different number is left out.
        StartApp.waitFor(activity, () -> plays.getAdapter().getItemCount() == 3);
        assertEquals(3, plays.getAdapter().getItemCount());
        // Opening b marks it played, so its badge is gone, while a at row 0 keeps its badge.
        assertEquals(View.GONE, row(plays, 1).findViewById(R.id.text_new).getVisibility());
        assertEquals(View.VISIBLE, row(plays, 0).findViewById(R.id.text_new).getVisibility());
        // The player is read from the fragment's private field to check its state directly.
        MediaPlayer player = ReflectionHelpers.getField(play, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(AppUtils.formatTime(20000), text(view, R.id.text_duration));
        assertEquals(NUMBER, text(view, R.id.text_people_name));

        click(view, R.id.btn_play_pause);
        assertFalse(player.isPlaying());
        click(view, R.id.btn_play_pause);
        assertTrue(player.isPlaying());

        // Dragging the seek bar to the middle moves playback to 10 s of 20 s.
        SeekBar bar = view.findViewById(R.id.seek_bar_duration);
        // A touch drag is simulated: start tracking, set the progress, then stop tracking so that
        // the fragment seeks once. Half of b's 20 s is 10 s, within 500 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        drag.onStopTrackingTouch(bar);
        StartApp.idle(1);
        assertEquals(10000, player.getCurrentPosition(), 500);
        assertEquals(AppUtils.formatTime(10000), text(view, R.id.text_current_duration));

        // Next goes to the older c and stops there; previous walks back to a and stops there.
        click(view, R.id.btn_next);
        assertEquals(AppUtils.formatTime(30000), text(view, R.id.text_duration));
        click(view, R.id.btn_next);
        assertEquals(AppUtils.formatTime(30000), text(view, R.id.text_duration));
        click(view, R.id.btn_pre);
        click(view, R.id.btn_pre);
        assertEquals(AppUtils.formatTime(10000), text(view, R.id.text_duration));
        click(view, R.id.btn_pre);
        assertEquals(AppUtils.formatTime(10000), text(view, R.id.text_duration));
        assertTrue(player.isPlaying());

        // Back on the list, the three played records have lost their badge, d keeps it.
        String played = PreferenceManager.getDefaultSharedPreferences(activity).getString("played_record_ids", ";");
        for (Call call : calls) {
            assertTrue(played, played.contains(";" + call.getId() + ";"));
        }
        activity.onBackPressed();
        StartApp.idle(3);
        home = list(activity, 5);
        // After going back, the reloaded list shows a, b and c without their badge.
        for (int i = 1; i <= 3; i++) {
            assertEquals(View.GONE, row(home, i).findViewById(R.id.text_new).getVisibility());
        }
        assertEquals(View.VISIBLE, row(home, 4).findViewById(R.id.text_new).getVisibility());
    }

    @Test
    public void actionSheetChangesTheRecord() throws Exception {
        Call call = seed(NUMBER, null, 1, 60000, "a.mp3", new byte[]{1, 2});
        Call unknown = seed("Incoming", null, 1, 120000, "b.mp3", new byte[]{3});
        MainActivity activity = StartApp.launch();
        RecyclerView home = list(activity, 3);

        // Each press of add to favourites flips the flag: the first sets it and shows the toast,
        // the second clears it.
        click(openSheet(activity, row(home, 1)), R.id.action_add_to_fav);
        assertTrue(db().getCallById(call.getId()).isFavorite());
        assertEquals(activity.getString(R.string.action_add_to_favorites_list), ShadowToast.getTextOfLatestToast());
        click(openSheet(activity, row(home, 1)), R.id.action_add_to_fav);
        assertFalse(db().getCallById(call.getId()).isFavorite());

        click(openSheet(activity, row(home, 1)), R.id.action_edit);
        answer("call back");
        assertEquals("call back", db().getCallById(call.getId()).getNote());
        // The row on the home list also shows the new note, so the list refreshes after the edit.
        assertEquals("call back", text(row(home, 1), R.id.text_note));

        // Rename is offered for unknown numbers only.
        click(openSheet(activity, row(home, 2)), R.id.action_rename);
        answer("Anna");
        assertEquals("Anna", db().getCallById(unknown.getId()).getPeopleName());

        View sheet = openSheet(activity, row(home, 1));
        assertEquals(View.GONE, sheet.findViewById(R.id.action_rename).getVisibility());
        click(sheet, R.id.action_detail);
        // The details dialog's message includes both the number and the file path.
        String details = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details, details.contains(NUMBER) && details.contains(call.getFilePath()));

        click(openSheet(activity, row(home, 1)), R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream is a content URI from the app's file
        // provider rather than a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.media.auto.callrecorder.fileprovider", shared.getAuthority());

        // A sheet left open while the screen is recreated has lost its caller, so it closes.
        openSheet(activity, row(home, 1));
        // The recreated activity replaces the old one, so home has to be looked up again.
        activity = StartApp.controller.recreate().get();
        StartApp.idle(3);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG));
        home = list(activity, 3);

        click(openSheet(activity, row(home, 1)), R.id.action_delete);
        answer(null);
        // Deleting removes both the row and the file. The earlier home reference sees the count
        // drop from 3 to 2.
        assertNull(db().getCallById(call.getId()));
        assertFalse(new File(call.getFilePath()).exists());
        assertEquals(2, home.getAdapter().getItemCount());
    }
}
