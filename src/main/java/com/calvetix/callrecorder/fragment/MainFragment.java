/*
 * Builds the main screen: a toolbar with search, format and bitrate actions, a navigation drawer
 * holding the recording switch and app links, and a four-tab pager of CallListFragment pages
 * filtered by call type. Recording settings live in shared preferences ("enable_record",
 * "format_type", "bitrate", "bitrate_value"). The switch and confirmRecordingToggle keep
 * "enable_record" in step with the start and stop actions sent to CallRecorderService. A receiver
 * registered in onCreate and unregistered in onDestroy listens for FINISH_RECORD_ACTION and
 * reloads the call list on the visible tab. onViewCreated sets up the toolbar before the drawer
 * because the drawer toggle needs it.
 */
package com.calvetix.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.MoreAppsDialog;
import com.google.android.material.tabs.TabLayout;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.DialogUtils;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.callrecorder.view.ToastHelper;

public class MainFragment extends BaseDialogFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

	/**
	 * Action that FinishRecordReceiver listens for; any broadcast with it reloads the visible call
	 * list.
	 */
	public static final String FINISH_RECORD_ACTION = "com.example.callrecord.FINISH_RECORD";

	/**
	 * Tab indices follow the order of MainPagerAdapter.getItem and the "titles" array; TAB_COUNT
	 * is the number of pages the pager shows.
	 */
	public static final int TAB_COUNT = 4;
	public static final int TAB_ALL = 0;
	public static final int TAB_INCOMING = 1;
	public static final int TAB_OUTGOING = 2;
	public static final int TAB_FAVORITE = 3;

	private DrawerLayout drawerLayout;

	private SwitchCompat recordSwitch;

	private Toolbar toolbar;

	private ViewPager viewPager;

	private SharedPreferences prefs;

	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it lives exactly as
	 * long as the fragment.
	 */
	private FinishRecordReceiver finishReceiver;

	/**
	 * Preselects the stored index, falling back to 0 when it is past the end, for example 3 stored
	 * for a three-entry list. A choice stores both its index and the number parsed from the text
	 * before its first space, such as 128 from "128 kbps".
	 */
	private void showBitrateDialog(int arrayResId) {
		final String[] items = getResources().getStringArray(arrayResId);
		int settedBitrate = prefs.getInt("bitrate", 0);
		if (settedBitrate >= items.length) {
			settedBitrate = 0;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setTitle(R.string.menu_bitrate);
		builder.setSingleChoiceItems(arrayResId, settedBitrate, new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("StringFormatInvalid")
			public void onClick(DialogInterface dialog, int which) {
				int value = Integer.parseInt(items[which].split(" ")[0]);
				prefs.edit().putInt("bitrate", which).apply();
				prefs.edit().putInt("bitrate_value", value).apply();
				ToastHelper.show(requireActivity(), getString(R.string.msg_set_bitrate_success) + " " + value + " kbps", Toast.LENGTH_SHORT);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		showDialog(builder);
	}

	/**
	 * Maps "format_type" 0, 1 and 2 to the MP3, M4A and OGG bitrate arrays; any other stored value
	 * falls back to the MP3 list.
	 */
	private int bitrateOptionsForFormat() {
		int type = prefs.getInt("format_type", 0);
		switch (type) {
			case 0:
				return R.array.list_bitrate_mp3;
			case 1:
				return R.array.list_bitrate_m4a;
			case 2:
				return R.array.list_bitrate_ogg;
		}
		return R.array.list_bitrate_mp3;
	}

	public static MainFragment newInstance() {
		return new MainFragment();
	}

	/**
	 * Drawer header frame animation, started in setupDrawerAndSwitch and stopped in onDestroy if
	 * still running.
	 */
	private AnimationDrawable headerAnimation;

	/**
	 * Handles the drawer entries registered in setupDrawerAndSwitch; the drawer is closed after
	 * any of them.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nav_setting:
				// Settings is added on top with a slide animation, so this fragment keeps its
				// views underneath.
				openFragmentAnimated(SettingFragment.newInstance(), true);
				((MainActivity) requireActivity()).showFullAd();
				break;

			case R.id.nav_feedback:
				AppUtils.sendFeedback(requireActivity(), getString(R.string.app_name), "feedback@callrecorder.example");
				break;

			case R.id.nav_rate:
				AppUtils.openStorePage(requireActivity(), requireActivity().getPackageName());
				break;

			case R.id.nav_more_app:
				// Any exception from showing the more-apps dialog is caught and logged, so the
				// drawer still closes.
				try {
					new MoreAppsDialog().show(requireActivity().getSupportFragmentManager(), "CrsDialogFragment");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;

			case R.id.nav_info:
				try {
					// Appends the package's versionName to the about text; if the lookup throws,
					// an error toast is shown instead.
					String message = getString(R.string.msg_about) + ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
					dialog = DialogUtils.createAlertDialog(requireActivity(), getString(R.string.nav_info), message);
					dialog.show();
				} catch (Exception ex) {
					ex.printStackTrace();
					ToastHelper.show(requireActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
				}
				break;
			case R.id.nav_pro_version:
				AppUtils.openStorePage(requireActivity(), "com.lockscreen.recorder.callrecorder.pro");
				break;
		}
		drawerLayout.closeDrawers();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs is read here because onViewCreated and the menu handlers use it later.
		prefs = AppUtils.getPreferences(getActivity());

		// Đăng ký broadcast nhận kết quả
		IntentFilter filter = new IntentFilter(FINISH_RECORD_ACTION);
		finishReceiver = new FinishRecordReceiver();
		requireActivity().registerReceiver(finishReceiver, filter);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onDestroy() {
		if (headerAnimation != null && headerAnimation.isRunning()) {
			headerAnimation.stop();
		}
		// Pairs with the registration in onCreate, so the receiver is never left registered after
		// this fragment is destroyed.
		requireActivity().unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	/**
	 * Replaces this fragment in the main layout; the back stack entry lets back restore it.
	 */
	public void openFragment(BaseDialogFragment fragment) {
		requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, fragment).addToBackStack(null).commit();
	}

	/**
	 * Adds instead of replacing, so this fragment stays in place. When anim is true, the same
	 * slide animations are used for enter, exit and their back-stack reverse.
	 */
	public void openFragmentAnimated(BaseDialogFragment fragment, boolean anim) {
		FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
		if (anim) {
			transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
		}
		transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				openFragment(SearchFragment.newInstance());
				return true;
			case R.id.action_format:
				showFormatDialog();
				return true;
			case R.id.action_bitrate:
				showBitrateDialog(bitrateOptionsForFormat());
				return true;
		}
		return false;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupToolbar(view);

		setupDrawerAndSwitch(view);

		setupViewPager(view);

		// While recording is off or has never been set, every view creation asks the user to turn
		// it on.
		if (!prefs.getBoolean("enable_record", false)) {
			confirmRecordingToggle(true);
		}
	}

	/**
	 * Back closes an open drawer first. Otherwise it hands control to MainActivity's exit flow and
	 * does not call the base class's popBackStack.
	 */
	@Override
	public void popBackStack() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			if (requireActivity() instanceof MainActivity) {
				((MainActivity) requireActivity()).showExitAd();
			}
		}
	}

	private void setupViewPager(View view) {
		TabLayout tabs = view.findViewById(R.id.tab_layout);
		viewPager = view.findViewById(R.id.view_pager);

		// The child fragment manager ties the pages to this fragment, which getCallListFragment
		// depends on when it looks them up by tag.
		MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		tabs.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int i) {
				// The selected tab index is reported to MainActivity on each page change.
				if (requireActivity() instanceof MainActivity) {
					((MainActivity) requireActivity()).setCurrentPage(i);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	private void setupToolbar(View view) {
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		toolbar.setNavigationIcon(R.drawable.ic_navigation);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		toolbar.inflateMenu(R.menu.menu_main);
		toolbar.setOnMenuItemClickListener(this);
	}

	private void setupDrawerAndSwitch(View view) {
		drawerLayout = view.findViewById(R.id.drawer_layout);

		// Requires toolbar, so setupToolbar must have run; the toggle is attached as a drawer
		// listener.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

		drawerLayout.addDrawerListener(toggle);
		drawerLayout.closeDrawers();

		recordSwitch = view.findViewById(R.id.btn_enable_record);
		recordSwitch.setChecked(prefs.getBoolean("enable_record", false));
		recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on starts foreground recording and saves the flag at once.
				// Turning it off asks for confirmation first.
				if (!isChecked) {
					confirmRecordingToggle(false);
				} else {
					Intent startIntent = new Intent(getContext(), CallRecorderService.class);
					startIntent.setAction("action_start_foreground");
					requireContext().startService(startIntent);
					prefs.edit().putBoolean("enable_record", true).apply();
				}
			}
		});

		view.findViewById(R.id.nav_setting).setOnClickListener(this);
		view.findViewById(R.id.nav_rate).setOnClickListener(this);
		view.findViewById(R.id.nav_feedback).setOnClickListener(this);
		view.findViewById(R.id.nav_info).setOnClickListener(this);
		view.findViewById(R.id.nav_more_app).setOnClickListener(this);
		view.findViewById(R.id.nav_pro_version).setOnClickListener(this);

		ImageView ivHeader = view.findViewById(R.id.iv_header);
		ivHeader.setBackgroundResource(R.drawable.ic_header_anim);
		headerAnimation = (AnimationDrawable) ivHeader.getBackground();
		headerAnimation.start();
	}

	/**
	 * flag is the target state. OK saves it and sends a start or stop action to the service;
	 * Cancel sets the switch to the opposite of flag. The dialog is not cancelable, so back or an
	 * outside tap cannot dismiss it without one of these.
	 */
	private void confirmRecordingToggle(boolean flag) {

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(R.string.dialog_title_confirm)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("enable_record", flag).apply();

						Intent startIntent = new Intent(getContext(), CallRecorderService.class);
						if (flag) {
							startIntent.setAction("action_start_foreground");
							recordSwitch.setChecked(true);
						} else {
							startIntent.setAction("action_stop_foreground");
						}
						requireContext().startService(startIntent);

					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When a turn-off is cancelled, checking the switch again fires its
						// listener, which restarts the service and saves true.
						recordSwitch.setChecked(!flag);
					}
				})
				.setCancelable(false);

		if (flag) {
			builder.setMessage(R.string.msg_enable_call_recorder);
		} else {
			builder.setMessage(R.string.msg_disable_call_recorder);
		}

		showDialog(builder);
	}

	/**
	 * Changing the format resets "bitrate" and "bitrate_value" to 0, since the stored bitrate
	 * index belongs to the previous format's list.
	 */
	private void showFormatDialog() {
		final String[] items = getResources().getStringArray(R.array.list_file_type);
		int settedFormat = prefs.getInt("format_type", 0);
		if (settedFormat >= items.length) {
			settedFormat = 0;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setTitle(R.string.menu_format);
		builder.setSingleChoiceItems(R.array.list_file_type, settedFormat, new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("StringFormatInvalid")
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("format_type", which);
				editor.putInt("bitrate", 0);
				editor.putInt("bitrate_value", 0).apply();
				ToastHelper.show(requireActivity(), getString(R.string.msg_set_file_type_success) + " " + items[which], Toast.LENGTH_SHORT);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		showDialog(builder);
	}

	public CallListFragment getCallListFragment(int position) {
		// Tag under which the pager adapter stores each page fragment
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
		// Returns null when that page has not been created yet or is not a CallListFragment;
		// callers must check for it.
		if (fragment != null && fragment instanceof CallListFragment) {
			return (CallListFragment) fragment;
		}
		return null;
	}

	public void setDrawerLockMode(int mode) {
		drawerLayout.setDrawerLockMode(mode);
	}

	/**
	 * Builds one CallListFragment per tab, each with a filter name; a position outside the four
	 * tabs falls back to all calls.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {

		private String[] titles;

		MainPagerAdapter(FragmentManager fm) {
			super(fm);
			titles = getResources().getStringArray(R.array.titles);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes the "titles" array directly, so it needs at least TAB_COUNT entries.
			return this.titles[position];
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case TAB_ALL:
					return CallListFragment.newInstance("filter_all_calls");
				case TAB_INCOMING:
					return CallListFragment.newInstance("filter_incoming_call");

				case TAB_OUTGOING:
					return CallListFragment.newInstance("filter_outgoing_call");

				case TAB_FAVORITE:
					return CallListFragment.newInstance("filter_favorite_call");
			}
			return CallListFragment.newInstance("filter_all_calls");
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}
	}


	/**
	 * Reloads only the currently shown tab, and only when its page fragment exists.
	 */
	class FinishRecordReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CallListFragment fragment = getCallListFragment(viewPager.getCurrentItem());
			if (fragment != null) {
				fragment.reloadCalls();
			}
		}
	}


}
