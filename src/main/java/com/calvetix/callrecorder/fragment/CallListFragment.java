/*
 * Shows recorded calls from CallDatabaseHelper for one filter, chosen by filterType and, for
 * history and search, phoneNumber, grouped under day headers by a SectionedCallAdapter that wraps
 * a CallAdapter. Loading goes through LoadCallsTask on a single-thread executor: reloadCalls
 * empties the shared calls list, the task refills it off the main thread and builds sections, and
 * onPostExecute hands them to showSections unless the load was cancelled. Action-sheet callbacks
 * for rename, note, delete and cut act on the call at the stored position, write to the database,
 * then ask sibling list fragments held by MainFragment to reload. Played records are kept in the
 * "played_record_ids" preference as ids wrapped in semicolons. onViewCreated must run before
 * reloadCalls, because it creates the adapters, the list and the views that reloading touches.
 */
package com.calvetix.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.adapter.CallAdapter;
import com.calvetix.callrecorder.adapter.SectionedCallAdapter;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.model.Section;
import com.calvetix.callrecorder.view.ToastHelper;
import com.calvetix.ringdroid.RingdroidEditorFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CallListFragment extends BaseDialogFragment implements CallActionSheet.CallActionListener, CallAdapter.CallListener, RingdroidEditorFragment.CutListener {

    /**
     * Filter values arrive through the "extra_call_filter" argument; loadCallsFromDatabase has no
     * case of its own for FILTER_ALL_CALLS, so it and any unknown value take the all-calls
     * default.
     */
    public static final String FILTER_ALL_CALLS = "filter_all_calls";

    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";

    /**
     * Built over the calls list itself, so edits to calls show up after a notify call; callAdapter
     * wraps it and adds the day headers.
     */
    private CallAdapter listAdapter;
    private SectionedCallAdapter callAdapter;

    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The load in flight; onCancelled compares itself with this field to tell the current load
     * from a replaced one.
     */
    private LoadCallsTask loadTask;
    // Loads run one at a time, so a cancelled load that is still running ends before the next starts.
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Created once in onViewCreated and passed to CallAdapter, so it is changed in place and never
     * reassigned; the background load fills it on the executor thread.
     */
    private List<Call> calls;

    private String phoneNumber;
    /**
     * Static, so the last number picked in onMoreClick is shared by every instance of this
     * fragment.
     */
    public static String selectedPhoneNumber;
    private CallDatabaseHelper database;
    private String filterType;
    private String emptyMessage;
    /**
     * Reset by the LoadCallsTask constructor and set by onCancelled; buildSections and
     * onPostExecute both check it to drop a cancelled load's results.
     */
    private boolean loadCancelled;
    /**
     * Index into calls of the row whose action sheet was last opened in onMoreClick; rename, note
     * edit and delete all act on this index.
     */
    private int position = 0;
    private Call currentCall;

    /**
     * Works on calls.get(position) rather than on a passed call, so it depends on onMoreClick
     * having set position. An existing name is prefilled and fully selected, so typing replaces
     * it; the trimmed text, even when empty, becomes the new name.
     */
    private void showRenameDialog() {
        final Call call = calls.get(position);
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getPeopleName())) {
            editText.setText(call.getPeopleName());
            editText.selectAll();
        }
        // Built with create() instead of showDialog so the window's keyboard mode and animation
        // can be set before it is shown.
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        call.setPeopleName(newName);
                        // Any positive result from updateCall counts as success; only then is the
                        // row refreshed.
                        if (database.updateCall(call) > 0) {
                            calls.set(position, call);
                            listAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getWindow can return null, hence the check; the visible soft-input state opens the
        // keyboard together with the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Nothing is removed unless OK is pressed; the call is handed to deleteCall, which still
     * removes the row at the stored position.
     */
    private void confirmDelete(final Call call) {
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCall(call);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    /**
     * Unlike rename, the cursor is placed after the existing note so the user appends to it
     * instead of replacing it.
     */
    private void showEditNoteDialog(Call call) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getNote())) {
            editText.setText(call.getNote());
            editText.setSelection(call.getNote().length());
        }
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newNote = editText.getText().toString().trim();
                        call.setNote(newNote);
                        if (database.updateCall(call) > 0) {
                            // Siblings reload first; the edited object is then written back at the
                            // stored position and the whole list redrawn.
                            refreshFilteredLists();
                            calls.set(position, call);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    // reload the other tabs whose contents depend on this tab's filter
    public void refreshFilteredLists() {
        // Does nothing outside MainActivity or without a filter, since the sibling tabs are
        // reached through the MainFragment found in R.id.main_layout.
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filterType)) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                // 65535 matches no branch below, so search, history and unknown filters reload
                // nothing.
                char c = 65535;
                switch (filterType) {
                    case FILTER_ALL_CALLS:
                        c = 0;
                        break;
                    case FILTER_INCOMING_CALL:
                        c = 1;
                        break;
                    case FILTER_OUTGOING_CALL:
                        c = 2;
                        break;
                    case FILTER_FAVORITE_CALL:
                        c = 3;
                        break;
                }
                // Reload map by tab index: all calls reloads 1; incoming reloads 0 and 2; outgoing
                // reloads 3 and 1; favorite reloads 2. Each missing tab is skipped.
                if (c == 0) {
                    CallListFragment callListFragment = mainFragment.getCallListFragment(1);
                    if (callListFragment != null) {
                        callListFragment.reloadCalls();
                    }
                } else if (c == 1) {
                    CallListFragment callListFragment = mainFragment.getCallListFragment(0);
                    if (callListFragment != null) {
                        callListFragment.reloadCalls();
                    }
                    CallListFragment callListFragment2 = mainFragment.getCallListFragment(2);
                    if (callListFragment2 != null) {
                        callListFragment2.reloadCalls();
                    }
                } else if (c == 2) {
                    CallListFragment callListFragment3 = mainFragment.getCallListFragment(3);
                    if (callListFragment3 != null) {
                        callListFragment3.reloadCalls();
                    }
                    CallListFragment callListFragment4 = mainFragment.getCallListFragment(1);
                    if (callListFragment4 != null) {
                        callListFragment4.reloadCalls();
                    }
                } else if (c == 3) {
                    CallListFragment callListFragment5 = mainFragment.getCallListFragment(2);
                    if (callListFragment5 != null) {
                        callListFragment5.reloadCalls();
                    }
                }
            }
        }
    }

    /**
     * Selects everything unless everything is already selected, then returns the new state. With 5
     * calls and 3 selected, selectAll is true and all 5 become selected; with all 5 selected it is
     * false and the selection is emptied. Only the select path updates the main page count.
     */
    public boolean toggleSelectAll() {
        boolean selectAll = listAdapter.getSelectedCount() != calls.size();
        for (Call call : calls) {
            call.isSelected = selectAll;
        }
        listAdapter.notifyDataSetChanged();
        if (selectAll) {
            listAdapter.setSelectedCalls(calls);
            refreshMainPage(listAdapter.getSelectedCount());
        } else {
            listAdapter.setSelectedCalls(new ArrayList<Call>());
        }
        return selectAll;
    }

    /**
     * Takes the database singleton from the application context and reads the filter and phone
     * number; with the one-argument newInstance the phone number stays null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = CallDatabaseHelper.getInstance(MyApplication.getAppContext());
        if (getArguments() != null) {
            filterType = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    /**
     * Inflates the layout only; views and adapters are wired in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    /**
     * Reloading clears the selection, so a reload is skipped while any call is selected so that
     * returning to the screen keeps the user's choice.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter.getSelectedCount() == 0) {
            reloadCalls();
        }
    }

    /**
     * Pull-to-refresh goes through reloadCalls like every other reload path.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadCalls();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        RecyclerView recyclerView = view.findViewById(R.id.rv_call);
        // Allowed because item changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // create an empty adapter and add it to the RecyclerView
        calls = new ArrayList<>();
        listAdapter = new CallAdapter(getActivity(), calls);
        listAdapter.setOnItemClickListener(this);
        callAdapter = new SectionedCallAdapter(getActivity(), listAdapter);
        recyclerView.setAdapter(callAdapter);

        emptyText = view.findViewById(R.id.text_no_record);
    }

    /**
     * Only outgoing and favorite filters pass the check in refreshFavoritesTab.
     */
    @Override
    public void onFavoriteToggled() {
        refreshFavoritesTab();
    }

    /**
     * Skips the redraw when nothing is selected.
     */
    public void clearSelection() {
        if (listAdapter.getSelectedCount() > 0) {
            listAdapter.clearSelection();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Per selected call, removes the database row, the file if present, the in-memory entry and
     * its id from the played string. Example: ";7;3;" with id 3 removed becomes ";7;"; the ";"
     * default keeps the first and last ids wrapped too. The preference is written once after the
     * loop, then sections are rebuilt and the empty state shown if nothing is left.
     */
    public void deleteSelectedCalls() {
        List<Call> selectedCalls = listAdapter.getSelectedCalls();
        if (selectedCalls.isEmpty()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String playedIds = prefs.getString("played_record_ids", ";");
        for (Call call : selectedCalls) {
            database.deleteCall(call);
            File file = new File(call.getFilePath());
            if (file.exists()) {
                file.delete();
            }
            calls.remove(call);
            playedIds = playedIds.replace(";" + call.getId() + ";", ";");

        }
        prefs.edit().putString("played_record_ids", playedIds).apply();
        List<Section> sections = buildSections();
        callAdapter.setSections(sections.toArray(new Section[0]));
        listAdapter.notifyDataSetChanged();
        callAdapter.notifyDataSetChanged();
        if (sections.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        }
        refreshFilteredLists();
        ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
    }

    /**
     * Runs on the executor thread from doInBackground; the sections it returns are applied later
     * by showSections on the main thread.
     */
    public List<Section> loadSectionsInBackground() {
        // load calls, dropping any that a cancelled load added after reloadCalls cleared the list
        calls.clear();
        loadCallsFromDatabase();
        // build sections
        return buildSections();
    }

    /**
     * filterType must be non-null, since a switch on a null String throws NullPointerException.
     * History and search both use phoneNumber, one as an exact number query and one as a search
     * term. The empty message picked here is the one showSections and the delete paths display.
     */
    public void loadCallsFromDatabase() {
        char c;
        switch (filterType) {
            case FILTER_SEARCH_CALL:
                c = 4;
                break;
            case FILTER_CALLS_HISTORY:
                c = 0;
                break;
            case FILTER_INCOMING_CALL:
                c = 2;
                break;
            case FILTER_OUTGOING_CALL:
                c = 3;
                break;
            case FILTER_FAVORITE_CALL:
                c = 5;
                break;
            default:
                c = 1;
                break;
        }
        switch (c) {
            case 0:
                calls.addAll(database.getCallsByPhoneNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case 1:
                calls.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case 2:
                calls.addAll(database.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;
            case 3:
                calls.addAll(database.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;
            case 4:
                calls.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
            case 5:
                calls.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;
        }
    }

    /**
     * Returns an empty list when the fragment is detached or the load was cancelled, checked again
     * on every item so a cancel stops the loop early. The LinkedHashMap records the first index of
     * each distinct created day, and each such index opens a section.
     */
    public List<Section> buildSections() {
        final List<Section> sections = new ArrayList<>();
        if (!isAdded() || loadCancelled) {
            return sections;
        }
        // Shadows the field and stays equal to i, so section positions are indices into calls.
        int position = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Map<String, Integer> temp = new LinkedHashMap<String, Integer>();
        if (calls == null || calls.isEmpty()) {
            return sections;
        }
        for (int i = 0; i < calls.size(); i++) {
            if (!isAdded() || loadCancelled) {
                return sections;
            }
            final Call call = calls.get(i);
            String datetime = call.getCreatedDay();
            if (temp.get(datetime) == null) {
                // Example: created days A, A, B, C, C give sections at 0, 2 and 3.
                temp.put(datetime, position);
                // find the index of the first item of a day
                if (i == 0) {
                    String todayString = todayFormat.format(new Date());
                    if (todayString.equals(datetime)) {
                        sections.add(new Section(position, getString(R.string.today)));
                    } else {
                        sections.add(new Section(position, formatter.format(new Date(call.getCallAt()))));
                    }
                } else {
                    sections.add(new Section(position, formatter.format(new Date(call.getCallAt()))));
                }
            }
            position++;
        }
        return sections;
    }

    /**
     * Cancels any running load before starting another, because loads append to calls rather than
     * replacing it. Clearing calls here empties the list at once; each load clears it again before
     * it appends, so a cancelled load's calls are not shown twice.
     */
    public void reloadCalls() {
        if (loadTask != null) {
            // executeOnExecutor sets the status to RUNNING before the task actually runs, so a
            // load still waiting on the executor is cancelled here too.
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                loadTask.cancel(true);
            loadTask = null;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        // Shows the spinner and hides the empty text until showSections decides what to display.
        refreshLayout.setRefreshing(true);
        emptyText.setVisibility(View.GONE);
        calls.clear();
        listAdapter.clearSelection();
        listAdapter.resetPlayedRecords();

        // The constructor clears loadCancelled, so the new load is not dropped because of the old
        // one.
        loadTask = new LoadCallsTask(this);
        loadTask.executeOnExecutor(LOAD_EXECUTOR);
    }

    public void refreshFavoritesTab() {
        // Only the outgoing and favorite filters reload tab index 3; every other filter leaves c
        // at 65535.
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filterType)) {
            char c = 65535;
            int hashCode = filterType.hashCode();
            // c becomes 0 or 1 only when the hash matches the shown constant and equals confirms
            // the filter string; any other value reloads nothing.
            if (hashCode != -1088276838) {
                if (hashCode == -121606454 && filterType.equals(FILTER_OUTGOING_CALL)) {
                    c = 0;
                }
            } else if (filterType.equals(FILTER_FAVORITE_CALL)) {
                c = 1;
            }
            if (c == 0 || c == 1) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment instanceof MainFragment) {
                    CallListFragment callListFragment = ((MainFragment) fragment).getCallListFragment(3);
                    if (callListFragment != null) {
                        callListFragment.reloadCalls();
                    }
                }
            }
        }
    }

    /**
     * Without a phone number, history and search filters query with null until
     * setPhoneNumberFilter supplies one.
     */
    public static CallListFragment newInstance(String filterType) {
        CallListFragment fragment = new CallListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_call_filter", filterType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A positive result from database.deleteCall counts as success. The played id is stripped and
     * the success toast shown only when the file existed and was deleted, yet the row at the
     * stored position is removed in every success case.
     */
    private void deleteCall(Call call) {
        int id = database.deleteCall(call);
        if (id > 0) {
            refreshFilteredLists();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedIds = prefs.getString("played_record_ids", ";");
            File file = new File(call.getFilePath());
            if (file.exists()) {
                if (file.delete()) {
                    playedIds = playedIds.replace(";" + call.getId() + ";", ";");
                    prefs.edit().putString("played_record_ids", playedIds).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
                }
            }
            this.calls.remove(position);
            List<Section> sections = buildSections();
            callAdapter.setSections(sections.toArray(new Section[0]));
            // The inner adapter animates the single removal while the sectioned adapter is fully
            // redrawn to pick up the rebuilt headers.
            listAdapter.notifyItemRemoved(position);
            callAdapter.notifyDataSetChanged();
            if (sections.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes a SearchFragment first, then puts the editor in R.id.main_layout with this fragment
     * as its cut listener, so onCutSuccess or onCutCancel comes back here.
     */
    @Override
    public void onCut(Call call) {
        // Kept so onCutSuccess can copy this call's number, name and type onto the new clip.
        this.currentCall = call;
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).popBackStack();
        }
        RingdroidEditorFragment editorFragment = RingdroidEditorFragment.newInstance(call.getFilePath(), this);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, editorFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Sets the number used by the history and search filters and reloads straight away, so the
     * view must already exist.
     */
    public void setPhoneNumberFilter(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        reloadCalls();
    }

    /**
     * Ignores the passed call; the dialog uses the row at the stored position.
     */
    @Override
    public void onRename(Call call) {
        showRenameDialog();
    }

    /**
     * Variant that also supplies the number that the history and search filters query with.
     */
    public static CallListFragment newInstance(String filterType, String phoneNumber) {
        CallListFragment fragment = new CallListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_call_filter", filterType);
        bundle.putString("extra_phone_number", phoneNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Ignores count and reads the adapter's own selection count.
     */
    @Override
    public void onSelectionToggle(int count) {
        refreshMainPage(listAdapter.getSelectedCount());
    }

    @Override
    public void onEdit(Call call) {
        showEditNoteDialog(call);
    }

    /**
     * Long press enters selection mode with the adapter's current count.
     */
    @Override
    public void onItemLongClick(int position) {
        refreshMainPage(listAdapter.getSelectedCount());
    }

    /**
     * Runs on the main thread from onPostExecute. An empty result hides the list and shows the
     * filter's empty message; in both cases the refresh spinner is stopped.
     */
    private void showSections(List<Section> sections) {
        if (sections.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            callAdapter.setSections(sections.toArray(new Section[0]));
            listAdapter.resetPlayedRecords();
            callAdapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Does nothing but show a toast when the record file is missing. For a new call the id is
     * prepended once: ";7;" with id 3 becomes ";3;7;". Wrapping every id in semicolons keeps the
     * contains check exact, so id 3 never matches ";13;".
     */
    @Override
    public void onItemClick(int position) {
        if (new File(calls.get(position).getFilePath()).exists()) {
            final Call call = calls.get(position);
            // remember the record as played
            if (call.isNew) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String playedIds = prefs.getString("played_record_ids", ";");
                if (!playedIds.contains(";" + call.getId() + ";")) {
                    playedIds = ";" + call.getId() + playedIds;
                    prefs.edit().putString("played_record_ids", playedIds).apply();
                }
            }
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).popBackStack();
            }
            Fragment playFragment = PlayRecordFragment.newInstance(call.getId(), call.getPhoneNumber(), call.getPeopleName(), call.getFilePath());
            // Allows state loss here, unlike onCut, so the play screen opens even if state has
            // already been saved.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, playFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else {
            ToastHelper.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete(Call call) {
        confirmDelete(call);
    }

    /**
     * Clears search focus, stores the row's number and index for the action callbacks, then opens
     * the sheet with the call's id and color.
     */
    @Override
    public void onMoreClick(int position) {
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).clearSearchFocus();
        }
        selectedPhoneNumber = calls.get(position).getPhoneNumber();
        this.position = position;
        Call call = calls.get(position);
        CallActionSheet actionSheet = CallActionSheet.newInstance(call.getId(), call.getColor(), this);
        actionSheet.show(requireActivity().getSupportFragmentManager(), CallActionSheet.TAG);
    }

    /**
     * Does nothing outside MainActivity; otherwise it enters selection mode even when
     * selectedCount is zero.
     */
    public void refreshMainPage(int selectedCount) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startSelectionMode();
            mainActivity.updateSelectedCount(selectedCount);
        }
    }

    /**
     * Reads the clip's duration as a millisecond string; if the metadata has none, parseInt throws
     * NumberFormatException. release is wrapped because it is declared to throw IOException.
     */
    @Override
    public void onCutSuccess(String path) {
        Logger.debug("onCutSuccess");
        Uri insertUri = Uri.parse(path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), insertUri);
        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = Integer.parseInt(dur);

        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // Copies number, name and type from the call stored by onCut and stamps the current time
        // and today's yyyyMMdd day, so the clip groups under today.
        Call record = new Call(
                currentCall.getPhoneNumber(),
                currentCall.getPeopleName(),
                currentCall.getType(),
                System.currentTimeMillis(),
                "",
                false,
                path,
                duration,
                todayFormat.format(new Date()));

        // Only sibling tabs are reloaded here; this fragment's own list reloads through onResume
        // when the editor is closed.
        database.insertCall(record);
        refreshFilteredLists();
    }

    /**
     * Cancelling leaves both the database and the list unchanged.
     */
    @Override
    public void onCutCancel() {
    }

    /**
     * Toggles only the pull gesture; reloadCalls still works while it is disabled.
     */
    public void setRefreshEnabled(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    /**
     * Static and holding the fragment weakly, so a queued or running load does not keep a
     * destroyed fragment in memory; the constructor runs on the main thread inside reloadCalls.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Section>> {
        private WeakReference<CallListFragment> fragmentRef;

        LoadCallsTask(CallListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            fragment.loadCancelled = false;
        }

        /**
         * Returns null when the fragment has been collected; onPostExecute treats null as nothing
         * to show.
         */
        @Override
        protected List<Section> doInBackground(Void... voids) {
            return fragmentRef.get() != null ? fragmentRef.get().loadSectionsInBackground() : null;
        }

        /**
         * By the time this runs on the main thread, reloadCalls has usually replaced loadTask, so
         * a replaced task finds loadTask != this and does not flag the new load as cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (fragmentRef.get() != null && fragmentRef.get().loadTask == this) {
                fragmentRef.get().loadCancelled = true;
            }
            Logger.debug("onCancelled");
        }

        /**
         * Drops results when the load failed to start, the fragment is gone or the current load
         * was cancelled.
         */
        @Override
        protected void onPostExecute(List<Section> sections) {
            if (sections == null || fragmentRef.get() == null || fragmentRef.get().loadCancelled) {
                return;
            }
            fragmentRef.get().showSections(sections);
        }
    }
}
