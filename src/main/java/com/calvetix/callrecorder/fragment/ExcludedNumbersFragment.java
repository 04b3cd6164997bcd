/*
 * Shows, searches, adds and deletes the phone numbers kept in the "excluded_numbers" preference,
 * which is stored as one string with ';' after each number. onViewCreated must run before anything
 * else: it wires the toolbar, the search box, the add button and the list, then loads the stored
 * numbers into contacts, sorts them and hands them to a ContactAdapter. Adding goes through
 * showAddOptionsDialog, which leads either to showAddNumberDialog or to a ContactSelectFragment.
 * Deleting goes through the toolbar delete action and showDeleteConfirmDialog. Each add or delete
 * rewrites the whole preference string, and updateTitleForSelection keeps the title, the menu
 * group and the add button in step with the selection count.
 */
package com.calvetix.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.adapter.ContactAdapter;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.model.Contact;
import com.calvetix.callrecorder.view.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludedNumbersFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

	/**
	 * Selected count that means nothing is selected; updateTitleForSelection treats any count
	 * above it as selection mode.
	 */
	private static final int STATE_EMPTY = 0;

	private static final int STATE_SELECTED = 1;

	/**
	 * Cached in onViewCreated so that showSelectionActions and hideSelectionActions can toggle the
	 * selection menu group.
	 */
	private Menu menu;

	private EditText searchEdit;

	private FloatingActionButton addButton;

	private RecyclerView recyclerView;

	/**
	 * Numbers parsed from the preference when the view is created, sorted and given to the
	 * adapter. The add dialog scans this list for duplicates, and select-all compares against its
	 * size.
	 */
	private ArrayList<Contact> contacts;

	private ContactAdapter adapter;

	private Toolbar toolbar;

	private SharedPreferences prefs;

	/**
	 * On OK the input is trimmed, stripped of spaces, checked and, if it is new, appended to the
	 * preference and the adapter. Empty or malformed input only shows a toast and leaves storage
	 * unchanged.
	 */
	private void showAddNumberDialog() {
		View view = View.inflate(getContext(), R.layout.dialog_add_number, null);
		final EditText editPhone = view.findViewById(R.id.edit_text);
		dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(R.string.action_add_new_number)
				.setView(view)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String phone = editPhone.getText().toString().trim();
						if (TextUtils.isEmpty(phone)) {
							ToastHelper.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
						} else {

							// Only spaces are removed, so any other separator, such as a dash in
							// "12-34", makes the digit check below fail.
							phone = phone.replaceAll(" ", "");

							// A leading plus is accepted only when the rest is digits, and such
							// numbers are reformatted with the device's country code. Plain digit
							// strings are stored as typed.
							if (phone.startsWith("+")) {
								if (TextUtils.isDigitsOnly(phone.replace("+", ""))) {
									phone = AppUtils.formatPhoneNumber(phone, AppUtils.getCountryCode(getActivity()));
								} else {
									ToastHelper.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
									return;
								}
							} else if (!TextUtils.isDigitsOnly(phone)) {
								ToastHelper.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
								return;
							}

							String exludedNumbers = prefs.getString("excluded_numbers", "");

							// The duplicate test runs after spaces are removed and any formatting
							// is done, so "12 34" and "1234" count as the same number.
							for (Contact contact : contacts) {
								if (contact.phoneNumber.equalsIgnoreCase(phone)) {
									ToastHelper.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
									return;
								}
							}
							// Appending ';' after each number keeps the stored form "111;222;"
							// that the loader splits and the delete dialog edits.
							exludedNumbers = exludedNumbers + phone + ";";
							prefs.edit().putString("excluded_numbers", exludedNumbers).apply();
							adapter.clearSelection();
							// The display name is looked up in the contact-name preferences, keyed
							// by the phone number; it is null when none is stored.
							SharedPreferences names = AppUtils.getContactNamePrefs(getActivity());
							adapter.addContact(new Contact(phone, names.getString(phone, null)));
						}
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.create();
		// The window can be null, so it is checked first. The visible soft-input mode opens the
		// keyboard together with the dialog.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		dialog.show();
	}

	/**
	 * Position 0 opens manual entry; position 1 replaces the main layout with a contact picker on
	 * the back stack. The add button disabled the search box, so both choosing an item and
	 * cancelling enable it again.
	 */
	private void showAddOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setItems(R.array.list_choose_contact_from, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {

				searchEdit.setEnabled(true);
				searchEdit.clearFocus();

				if (position == 0) {
					showAddNumberDialog();
				} else if (position == 1) {
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, ContactSelectFragment.newInstance()).addToBackStack(null).commit();
				}

				dialog.dismiss();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				searchEdit.setEnabled(true);
			}
		});
		showDialog(builder);
	}

	/**
	 * On OK, removes every selected number from the stored string and from the adapter, saves
	 * once, then leaves selection mode.
	 */
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(R.string.action_delete)
				.setMessage(R.string.msg_confirm_delete_number)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {

						String exludedNumbers = prefs.getString("excluded_numbers", "");

						List<Contact> selectedContacts = adapter.getSelectedContacts();
						for (Contact contact : selectedContacts) {
							// Prefixing ';' lets the first entry match too. For example, removing
							// 111 from "111;222;" gives ";111;222;", which becomes ";222;" and
							// then "222;" after substring(1).
							exludedNumbers = (";" + exludedNumbers).replace(";" + contact.phoneNumber + ";", ";").substring(1);
							adapter.removeContact(contact);
						}

						prefs.edit().putString("excluded_numbers", exludedNumbers).apply();

						adapter.clearSelection();
						adapter.notifyDataSetChanged();

						toolbar.setTitle(R.string.setting_excluded_numbers);

						hideSelectionActions();

						searchEdit.setEnabled(true);
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null);
		showDialog(builder);
	}

	public static ExcludedNumbersFragment newInstance() {
		return new ExcludedNumbersFragment();
	}

	/**
	 * Selection mode shows the menu group and hides the add button; hideSelectionActions below
	 * does the reverse.
	 */
	private void showSelectionActions() {
		menu.setGroupVisible(R.id.menu_excluded_numbers, true);
		addButton.hide();
	}

	private void hideSelectionActions() {
		menu.setGroupVisible(R.id.menu_excluded_numbers, false);
		addButton.show();
	}

	/**
	 * Runs on every contact click. A count of 0 restores the normal title, enables search and
	 * hides the selection actions. A count such as 3 disables search, sets the title to "3" and
	 * shows the selection actions.
	 */
	private void updateTitleForSelection() {
		int state = adapter.getSelectedCount();
		if (state == STATE_EMPTY) {
			searchEdit.setEnabled(true);

			toolbar.setTitle(R.string.setting_excluded_numbers);

			hideSelectionActions();

		} else if (state > STATE_EMPTY) {

			searchEdit.setEnabled(false);

			toolbar.setTitle(String.valueOf(state));

			showSelectionActions();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.action_select_all: {

				// The title shows the count only when every loaded contact ended up selected;
				// otherwise the screen returns to its normal state.
				adapter.selectAll();

				if (adapter.getSelectedCount() == contacts.size()) {
					toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
				} else {

					searchEdit.setEnabled(true);
					toolbar.setTitle(R.string.setting_excluded_numbers);
					hideSelectionActions();
				}
				return true;
			}

			case R.id.action_delete: {

				// Confirmation is asked only when something is selected; otherwise a toast
				// explains that nothing is selected.
				if (adapter.getSelectedCount() > 0) {

					showDeleteConfirmDialog();
				} else {
					ToastHelper.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.setting_excluded_numbers);
		toolbar.inflateMenu(R.menu.menu_excluded_numbers);
		toolbar.setOnMenuItemClickListener(this);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popBackStack();
			}
		});
		menu = toolbar.getMenu();

		searchEdit = view.findViewById(R.id.edit_search);
		// Each edit first scrolls the list to the top, then filters the adapter with the new text.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				recyclerView.scrollToPosition(0);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		addButton = view.findViewById(R.id.btn_action);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Search stays disabled while the add-options dialog is open; that dialog's item
				// and cancel handlers enable it again.
				searchEdit.setEnabled(false);

				showAddOptionsDialog();
			}
		});
		// The screen starts outside selection mode. Both menu and addButton must already be
		// assigned, because hideSelectionActions uses both.
		hideSelectionActions();

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		contacts = new ArrayList<Contact>();

		ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
		prefs = AppUtils.getPreferences(getActivity());
		SharedPreferences names = AppUtils.getContactNamePrefs(getActivity());

		// String.split drops trailing empty strings, so the final ';' adds no empty contact:
		// "111;222;" yields exactly two entries.
		String exludedNumbers = prefs.getString("excluded_numbers", "");
		if (!TextUtils.isEmpty(exludedNumbers)) {
			String[] strings = exludedNumbers.split(";");
			for (String phone : strings) {
				contacts.add(new Contact(phone, names.getString(phone, null)));
			}
			Collections.sort(contacts);
		}

		// Loading is synchronous, so the progress bar is hidden as soon as the list is built.
		progressBar.setVisibility(View.GONE);

		adapter = new ContactAdapter(getActivity(), contacts);
		// Every click on a contact recomputes the selection UI from the adapter's count; the count
		// passed in is not used.
		adapter.setContactListener(new ContactAdapter.ContactListener() {
			@Override
			public void onContactClick(int count) {
				updateTitleForSelection();
			}
		});
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Back first leaves selection mode when any contact is selected. Only when nothing is selected
	 * does it leave the screen through the base class.
	 */
	@Override
	public void popBackStack() {

		if (adapter.getSelectedCount() > 0) {

			adapter.clearSelection();

			toolbar.setTitle(R.string.setting_excluded_numbers);

			hideSelectionActions();

			searchEdit.setEnabled(true);
		} else {
			searchEdit.setEnabled(false);
			super.popBackStack();
		}
	}

}
