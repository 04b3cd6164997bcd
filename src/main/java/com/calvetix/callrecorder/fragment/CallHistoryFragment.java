/*
 * Shows the recorded calls for one phone number. The number and contact name come from the
 * arguments. The toolbar is titled with the name, or the number when there is no name, and offers
 * back and call actions. The list itself is a CallListFragment child in filter_calls_history mode,
 * and the public list methods forward to that child.
 */
package com.calvetix.callrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.media.auto.callrecorder.R;

public class CallHistoryFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {
	private String phoneNumber;
	private String peopleName;

	/**
	 * Null until onViewCreated runs, so the forwarding methods below must only be called after the
	 * view exists.
	 */
	private CallListFragment filterFragment;
	private Toolbar toolbar;

	public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
		CallHistoryFragment fragment = new CallHistoryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("extra_phone_number", phoneNumber);
		bundle.putString("extra_people_name", peopleName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phoneNumber = getArguments().getString("extra_phone_number");
		peopleName = getArguments().getString("extra_people_name");
	}

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_call_history, container, false);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.action_call) {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
		}
		// Returns false even after starting a call, which leaves the click unconsumed.
		return false;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = view.findViewById(R.id.toolbar);
		if (TextUtils.isEmpty(peopleName)) {
			toolbar.setTitle(phoneNumber);
		} else {
			toolbar.setTitle(peopleName);
		}

		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popBackStack();
			}
		});
		toolbar.inflateMenu(R.menu.menu_calls_history);
		toolbar.setOnMenuItemClickListener(this);

		filterFragment = CallListFragment.newInstance("filter_calls_history", phoneNumber);
		// replace swaps out any child already in content_layout, so a recreated view holds one
		// list fragment.
		getChildFragmentManager().beginTransaction().replace(R.id.content_layout, filterFragment).commit();
	}

	@Override
	public void popBackStack() {
		super.popBackStack();
	}

	public void clearSelection() {
		filterFragment.clearSelection();
	}

	public void deleteSelectedCalls() {
		filterFragment.deleteSelectedCalls();
	}

	public void reloadCalls() {
		filterFragment.reloadCalls();
	}

	public boolean toggleSelectAll() {
		// Returns whatever the child list reports for the select-all toggle.
		return filterFragment.toggleSelectAll();
	}

	public void setRefreshEnabled(boolean enable) {
		filterFragment.setRefreshEnabled(enable);
	}
}
