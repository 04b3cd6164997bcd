/*
 * Lets the user pick device contacts and adds each picked number to the excluded numbers list,
 * while also storing its name and photo keyed by phone number. onViewCreated builds the toolbar,
 * search box and list, then starts LoadContactsTask, which reads and sorts the contacts off the
 * main thread and hands them to the adapter. Row taps reach updateToolbarTitle through the adapter
 * listener, which switches the toolbar between browse and selection states. The select action
 * saves the chosen contacts and closes the screen. Back first clears a selection and leaves only
 * when nothing is selected.
 */
package com.calvetix.callrecorder.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.adapter.ContactAdapter;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.model.Contact;
import com.calvetix.callrecorder.view.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSelectFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText searchEdit;
    private ContactAdapter contactAdapter;
    private MenuItem selectMenuItem;
    /**
     * Backing list shared with the adapter, which receives this same instance in onViewCreated; it
     * is filled in LoadContactsTask.onPostExecute and indexed by the adapter's selected positions
     * when saving.
     */
    private List<Contact> contacts;

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    /**
     * Called after each row tap. With nothing selected, the search box is usable, the title is the
     * default and the select action is hidden. With, say, 3 selected, the title becomes "3", the
     * action shows and the search box is disabled.
     */
    private void updateToolbarTitle() {
        int selectedCount = contactAdapter.getSelectedCount();
        if (selectedCount == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else if (selectedCount > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(selectedCount));
            selectMenuItem.setVisible(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the select action is handled; any other item falls through, and every path returns
        // false.
        switch (item.getItemId()) {
            case R.id.action_select:
                if (contactAdapter.getSelectedCount() > 0) {
                    // Three preference files are touched: settings for the excluded list, plus the
                    // name and photo files, where each entry maps a phone number to a name or
                    // photo URI. A number already present there is overwritten.
                    SharedPreferences settingsPreferences = AppUtils.getPreferences(getActivity());
                    SharedPreferences.Editor editor = AppUtils.getContactNamePrefs(getActivity()).edit();
                    SharedPreferences.Editor photoEditor = AppUtils.getContactPhotoPrefs(getActivity()).edit();
                    // Excluded numbers are kept as "number;number;..."
                    String ignoredPhoneNumbers = settingsPreferences.getString("excluded_numbers", "");
                    // Each selected position is looked up in contacts, the list given to the
                    // adapter at construction.
                    for (Integer pos : contactAdapter.getSelectedPositions()) {
                        Contact contact = contacts.get(pos);
                        editor.putString(contact.phoneNumber, contact.peopleName);
                        photoEditor.putString(contact.phoneNumber, contact.photoUri);
                        // Each number is appended with a trailing ";", so "" becomes "555;". A
                        // number already in the string is not appended again.
                        if (!(";" + ignoredPhoneNumbers).contains(";" + contact.phoneNumber + ";"))
                            ignoredPhoneNumbers += contacts.get(pos).phoneNumber + ";";
                    }
                    // apply saves asynchronously, so none of these three writes blocks the main
                    // thread.
                    editor.apply();
                    photoEditor.apply();
                    settingsPreferences.edit()
                            .putString("excluded_numbers",
                                    ignoredPhoneNumbers)
                            .apply();
                    // Closes through the activity's fragment manager directly, so the
                    // selection-clearing step in this class's popBackStack is not run.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // Reached only when nothing is selected: a toast is shown and the screen stays
                    // open.
                    ToastHelper.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
                }
                break;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        // The title, menu and hidden select action set here are the same browse state that
        // updateToolbarTitle restores when the count drops to 0.
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
        selectMenuItem.setVisible(false);
        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Jumps to the top before each edit so the filtered results start in view.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, passing the whole current text rather than just the
                // changed part.
                contactAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY);

        // This screen uses no action button from the list layout, so the button is hidden.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        contactAdapter.setContactListener(new ContactAdapter.ContactListener() {
            @Override
            public void onContactClick(int position) {
                updateToolbarTitle();
            }
        });
        recyclerView.setAdapter(contactAdapter);

        // Runs on the thread pool executor rather than AsyncTask's default serial executor, so it
        // does not queue behind other tasks.
        new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void popBackStack() {
        // Back with a selection only clears it and restores the browse state. A second back, with
        // nothing selected, disables search and leaves.
        if (contactAdapter.getSelectedCount() > 0) {
            contactAdapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
            searchEdit.setEnabled(true);
        } else {
            searchEdit.setEnabled(false);
            super.popBackStack();
        }
    }

    /**
     * Inner class, so it holds the fragment. The contacts are read on the thread pool; the list and
     * the adapter's full copy are filled, and the adapter notified, in onPostExecute on the main
     * thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... voids) {
            List<Contact> deviceContacts = AppUtils.getDeviceContacts(getActivity());
            // Sorted by Contact's natural ordering, which is the order the list shows.
            Collections.sort(deviceContacts);
            return deviceContacts;
        }

        @Override
        protected void onPostExecute(List<Contact> deviceContacts) {
            super.onPostExecute(deviceContacts);
            // The shared list and the adapter's full copy both receive the loaded contacts.
            // notifyDataSetChanged comes last, so the list redraws once with everything in place.
            contacts.addAll(deviceContacts);
            contactAdapter.setAllContacts(deviceContacts);
            progressBar.setVisibility(View.GONE);
            contactAdapter.notifyDataSetChanged();
        }
    }
}
