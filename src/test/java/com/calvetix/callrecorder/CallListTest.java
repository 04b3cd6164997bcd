/*
 * Tests the call lists on the running app, backed by a real CallDatabaseHelper. Calls are seeded
 * as database rows, each with an empty recording file. The tabs, search, new badge, multi-select
 * delete and per-number history are then read back from the RecyclerView's children. A fresh
 * database singleton and application instance are installed by reflection before each test. Static
 * helpers select tabs, wait until a list stops refreshing and turn rows into strings. Two tests
 * skip the UI: one checks how SectionedCallAdapter maps rows around day headers, the other the
 * database's missing-file filter and age-based deletion.
 */
package com.calvetix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvetix.callrecorder.adapter.CallAdapter;
import com.calvetix.callrecorder.adapter.SectionedCallAdapter;
import com.calvetix.callrecorder.fragment.CallHistoryFragment;
import com.calvetix.callrecorder.fragment.CallListFragment;
import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.fragment.PlayRecordFragment;
import com.calvetix.callrecorder.fragment.SearchFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.model.Section;
import com.google.android.material.tabs.TabLayout;
import com.media.auto.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Tabs, search, multi-select and the history of a number on the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CallListTest {
    /**
     * Milliseconds in one day: 24*60*60*1000 = 86,400,000. Used to place seeded calls on earlier
     * days.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Context app;
    CallDatabaseHelper db;

    @Before
    public void freshDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both singletons would otherwise keep the previous test's application and database.
        setStatic(MyApplication.class, "sInstance", app);
        setStatic(CallDatabaseHelper.class, "_instance", null);
        db = CallDatabaseHelper.getInstance(app);
    }

    /**
     * Writes a static field through reflection, passing null as the target as static fields
     * require. getDeclaredField sees only fields declared on that exact class, not inherited ones.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Inserts a call whose recording file exists, as CallRecorderService leaves it. */
    File seed(String number, String name, int type, long callAt, boolean favorite) throws Exception {
        // The file is named number, underscore, call time, so "111" at time t becomes "111_t.mp3".
        // The assert on createNewFile makes two seeds with the same number and time fail here
        // instead of sharing a file. The day key is the call time formatted yyyyMMdd.
        File file = new File(AppUtils.getRecordPath(app), number + "_" + callAt + ".mp3");
        assertTrue(file.createNewFile());
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt));
        db.insertCall(new Call(number, name, type, callAt, "", favorite, file.getPath(), 1000, day));
        return file;
    }

    /**
     * A plain cast of the current screen; it throws ClassCastException unless home is showing.
     */
    static MainFragment home(MainActivity activity) {
        return (MainFragment) StartApp.screen(activity);
    }

    /** Selects a tab as a user does and waits until its list has loaded. */
    static CallListFragment tab(MainActivity activity, int index) {
        // The list fragment is looked up again after the wait because, before the tab is selected,
        // it may not exist or be resumed yet. waitFor polls loaded() for that index.
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(index).select();
        StartApp.waitFor(activity, () -> loaded(home(activity).getCallListFragment(index)));
        return home(activity).getCallListFragment(index);
    }

    /**
     * Loaded means the fragment is resumed and its swipe-refresh spinner is off. A null fragment,
     * such as a tab not yet created, counts as not loaded.
     */
    static boolean loaded(Fragment list) {
        return list != null && list.isResumed()
                && !((SwipeRefreshLayout) list.getView().findViewById(R.id.refresh_layout)).isRefreshing();
    }

    /** The rows on screen: "#title" for a day header, else the number shown in the row. */
    static List<String> rows(Fragment list) {
        // Only children the RecyclerView has laid out are read, so the class's h1200dp qualifier
        // is what lets every seeded row be on screen. A row without text_phone_number is taken to
        // be a header TextView and gets the "#" prefix.
        RecyclerView recycler = list.getView().findViewById(R.id.rv_call);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView number = row.findViewById(R.id.text_phone_number);
            rows.add(number != null ? number.getText().toString() : "#" + ((TextView) row).getText());
        }
        return rows;
    }

    /**
     * Adapter positions count header rows too, so position 1 is the first call under the first
     * header. A position with no bound holder throws NullPointerException.
     */
    static View row(Fragment list, int position) {
        RecyclerView recycler = list.getView().findViewById(R.id.rv_call);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null while the empty-state text is hidden, so a list that has rows gives null.
     */
    static String emptyMessage(Fragment list) {
        TextView empty = list.getView().findViewById(R.id.text_no_record);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    /**
     * Reads MainActivity's private action mode. Later assertions expect null once the mode has
     * ended.
     */
    static ActionMode actionMode(MainActivity activity) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    static String dayTitle(long time) {
        // Builds the header expected for a day other than today, with the same "#" that rows()
        // adds. Today's header reads "#Today" instead.
        return "#" + new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(time));
    }

    @Test
    public void tabsListCallsByTypeAndFavoriteUnderDayHeaders() throws Exception {
        // Calls made a minute, one day and two days ago give three day headers under All. Each
        // other tab keeps only the headers of days on which it has calls.
        long now = System.currentTimeMillis();
        seed("111", null, Call.INCOMING_CALL, now - 60000, false);
        seed("222", null, Call.OUTGOING_CALL, now - DAY, false);
        seed("333", null, Call.OUTGOING_CALL, now - 2 * DAY, true);
        MainActivity activity = StartApp.launch();

        assertEquals(Arrays.asList("#Today", "111", dayTitle(now - DAY), "222", dayTitle(now - 2 * DAY), "333"),
                rows(tab(activity, MainFragment.TAB_ALL)));
        assertEquals(Arrays.asList("#Today", "111"), rows(tab(activity, MainFragment.TAB_INCOMING)));
        assertEquals(Arrays.asList(dayTitle(now - DAY), "222", dayTitle(now - 2 * DAY), "333"),
                rows(tab(activity, MainFragment.TAB_OUTGOING)));
        assertEquals(Arrays.asList(dayTitle(now - 2 * DAY), "333"), rows(tab(activity, MainFragment.TAB_FAVORITE)));

        // A reload asked for while the last one still runs shows the list once, and the spinner stops.
        CallListFragment all = tab(activity, MainFragment.TAB_ALL);
        all.reloadCalls();
        all.reloadCalls();
        StartApp.waitFor(activity, () -> loaded(all));
        assertTrue(loaded(all));
        // Matching the full list exactly shows that the overlapping loads added no row twice.
        assertEquals(Arrays.asList("#Today", "111", dayTitle(now - DAY), "222", dayTitle(now - 2 * DAY), "333"), rows(all));
    }

    @Test
    public void searchFindsCallsByNameNumberAndAccentFreeName() throws Exception {
        MainActivity activity = StartApp.launch();
        long now = System.currentTimeMillis();
        // These are seeded after launch, so they reach the search list through its own load when
        // search opens.
        seed("0901", "Nguyễn Văn", Call.INCOMING_CALL, now - DAY, false);
        seed("0902", "Bob", Call.OUTGOING_CALL, now - DAY, false);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        StartApp.idle(3);
        SearchFragment search = (SearchFragment) StartApp.screen(activity);
        SearchView searchView = search.getView().findViewById(R.id.search);
        Fragment list = search.getChildFragmentManager().findFragmentById(R.id.content_layout);
        StartApp.waitFor(activity, () -> loaded(list));

        // Each pair is a query and the one number expected. The cases cover an accent-free name,
        // the accented name, a partial name and a full number, all for calls on the same day.
        String[][] cases = {{"nguyen", "0901"}, {"Nguyễn", "0901"}, {"bo", "0902"}, {"0902", "0902"}};
        for (String[] query : cases) {
            searchView.setQuery(query[0], false);
            StartApp.waitFor(activity, () -> loaded(list));
            // The query is passed as the assertion message, so a failing case names itself.
            assertEquals(query[0], Arrays.asList(dayTitle(now - DAY), query[1]), rows(list));
        }
        // A hidden caller renamed through the action sheet is found by the accent-free name.
        seed("Incoming", null, Call.INCOMING_CALL, now - DAY, false);
        searchView.setQuery("Incoming", false);
        StartApp.waitFor(activity, () -> loaded(list));
        // Row 1 is the only call under the day header; the rename action and the dialog answer
        // give it a contact-style name.
        RecordActionsTest.click(RecordActionsTest.openSheet(activity, row(list, 1)), R.id.action_rename);
        RecordActionsTest.answer("Đạt Lê");
        searchView.setQuery("dat le", false);
        StartApp.waitFor(activity, () -> loaded(list));
        assertEquals(Arrays.asList(dayTitle(now - DAY), "Incoming"), rows(list));
        // A query with no match shows the not-found text rather than the general empty message.
        searchView.setQuery("zzz", false);
        StartApp.waitFor(activity, () -> loaded(list));
        assertEquals(activity.getString(R.string.msg_not_found_call_record), emptyMessage(list));
    }

    @Test
    public void newBadgePlayedIdsAndDeletingSelectedCalls() throws Exception {
        // Played ids are stored between ';' separators; at the start only 17 has been played.
        AppUtils.getPreferences(app).edit().putString("played_record_ids", ";17;").commit();
        long now = System.currentTimeMillis();
        // These six rows push the seeded calls to ids 7 and 8. Id 7 keeping its badge then shows
        // the check matches ";7;" and not the digit inside ";17;".
        for (int id = 1; id <= 6; id++) {
            // Rows whose file is gone are cleaned when a list loads: ids 1..6
            db.insertCall(new Call("000", null, Call.OUTGOING_CALL, now - DAY, "", false, "/gone/" + id, 0, "x"));
        }
        File newest = seed("777", null, Call.INCOMING_CALL, now - 60000, false); // id 7, still new
        File older = seed("888", null, Call.OUTGOING_CALL, now - DAY, false);     // id 8
        // Gives the newest file a 1000 ms duration and no prepare delay in ShadowMediaPlayer, so
        // the player screen opened by the click can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newest.getPath()), new MediaInfo(1000, 0));
        MainActivity activity = StartApp.launch();

        CallListFragment list = tab(activity, MainFragment.TAB_ALL);
        assertEquals(Arrays.asList("#Today", "777", dayTitle(now - DAY), "888"), rows(list));
        // Rows 0 and 2 are day headers, so 1 and 3 are the two calls; only the unplayed one shows
        // the badge.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.text_new).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.text_new).getVisibility());

        // Playing the new record marks it played; back on the list it has lost its badge.
        row(list, 1).performClick();
        // The newly played id is put in front of the existing ones.
        assertEquals(";7;17;", AppUtils.getPreferences(app).getString("played_record_ids", null));
        StartApp.idle(3);
        assertTrue(StartApp.screen(activity) instanceof PlayRecordFragment);
        activity.onBackPressed();
        StartApp.idle(3);
        // After going back, the tab is selected again and its list fragment fetched anew before
        // rows are read.
        list = tab(activity, MainFragment.TAB_ALL);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.text_new).getVisibility());

        // Long press opens the action mode with the count, select all counts every row.
        row(list, 1).performLongClick();
        ActionMode mode = actionMode(activity);
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        // Select all counts calls only, not the two header rows, so the title is 2.
        assertEquals("2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(3);

        assertEquals(null, actionMode(activity));
        assertFalse(newest.exists() || older.exists());
        assertTrue(db.getAllCalls().isEmpty());
        assertEquals(activity.getString(R.string.msg_no_call_record), emptyMessage(list));
        // Deleting id 7 also takes it out of the played ids, leaving 17, which belongs to no
        // listed call.
        assertEquals(";17;", AppUtils.getPreferences(app).getString("played_record_ids", null));
    }

    @Test
    public void historyListsOneNumberAndCallsIt() throws Exception {
        long now = System.currentTimeMillis();
        // 555 calls on two days, with a 666 call between them, so history must filter by number.
        // Newest first, row 1 under All is the 555 call one second after 666.
        seed("555", null, Call.INCOMING_CALL, now - 2 * DAY, false);
        seed("666", null, Call.OUTGOING_CALL, now - DAY, false);
        seed("555", null, Call.OUTGOING_CALL, now - DAY + 1000, false);
        MainActivity activity = StartApp.launch();

        CallListFragment list = tab(activity, MainFragment.TAB_ALL);
        row(list, 1).findViewById(R.id.btn_more).performClick();
        StartApp.idle(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_history).performClick();
        StartApp.idle(3);

        CallHistoryFragment history = (CallHistoryFragment) StartApp.screen(activity);
        Fragment calls = history.getChildFragmentManager().findFragmentById(R.id.content_layout);
        StartApp.waitFor(activity, () -> loaded(calls));
        assertEquals(Arrays.asList(dayTitle(now - DAY), "555", dayTitle(now - 2 * DAY), "555"), rows(calls));

        Toolbar toolbar = history.getView().findViewById(R.id.toolbar);
        assertEquals("555", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_call, 0);
        // The toolbar's call action must start ACTION_CALL with a tel: URI of the shown number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
    }

    @Test
    public void sectionedAdapterInterleavesDayHeadersWithCalls() {
        List<Call> calls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Numbers "10" to "14", all at time 0, since the adapter is given its sections
            // directly.
            calls.add(new Call("1" + i, null, Call.INCOMING_CALL, 0, "", false, "", 0, ""));
        }
        CallAdapter items = new CallAdapter(app, calls);
        SectionedCallAdapter adapter = new SectionedCallAdapter(app, items);
        // Days start at calls 0 and 3, handed over out of order: rows are A 0 1 2 B 3 4.
        adapter.setSections(new Section[]{new Section(3, "B"), new Section(0, "A")});

        // 5 calls plus 2 headers = 7 rows.
        assertEquals(7, adapter.getItemCount());
        assertEquals(Arrays.asList(0, 4), headerRows(adapter));
        // toAdapterPosition maps a row to its call index: row 1 gives 0, 3 gives 2, 5 gives 3 and
        // 6 gives 4. Header row 4 has no call, so it gives NO_POSITION.
        assertEquals(Arrays.asList(0, 2, 3, 4, RecyclerView.NO_POSITION), Arrays.asList(adapter.toAdapterPosition(1),
                adapter.toAdapterPosition(3), adapter.toAdapterPosition(5), adapter.toAdapterPosition(6),
                adapter.toAdapterPosition(4)));

        // An emptied list hides its headers too.
        calls.clear();
        // Only the inner adapter is told about the change; the section array passed earlier stays
        // set.
        items.notifyDataSetChanged();
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * View type 0 is counted as a header here, which gives rows 0 and 4 in the test above.
     */
    static List<Integer> headerRows(SectionedCallAdapter adapter) {
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) headers.add(i);
        }
        return headers;
    }

    @Test
    public void queriesDropRowsWithoutFileAndAutoDeleteKeepsFavorites() throws Exception {
        long now = System.currentTimeMillis();
        // 100 and 200 are eight days old, with 200 a favorite; 300 is three days old. 400 is from
        // now, but its file is deleted below.
        File old = seed("100", null, Call.INCOMING_CALL, now - 8 * DAY, false);
        File oldFavorite = seed("200", null, Call.INCOMING_CALL, now - 8 * DAY, true);
        File recent = seed("300", null, Call.OUTGOING_CALL, now - 3 * DAY, false);
        File gone = seed("400", null, Call.OUTGOING_CALL, now, false);
        assertTrue(gone.delete());

        // Queries leave out the row whose file is gone, so 3 of the 4 rows come back.
        assertEquals(3, db.getAllCalls().size());
        assertEquals(Arrays.asList("100", "200", "300"), db.getAllPhoneNumbers());

        db.deleteOldRecords(app); // "auto_delete_record" unset: nothing goes
        assertEquals(3, db.getAllCalls().size());
        // Index 3 of the auto delete choice means a week.
        AppUtils.getPreferences(app).edit().putInt("auto_delete_record", 3).commit();
        db.deleteOldRecords(app);
        // With a week as the limit, the eight-day-old call that is not a favorite goes along with
        // its file. The favorite of the same age and the three-day-old call stay.
        assertEquals(Arrays.asList("200", "300"), db.getAllPhoneNumbers());
        assertFalse(old.exists());
        assertTrue(oldFavorite.exists() && recent.exists());
    }
}
