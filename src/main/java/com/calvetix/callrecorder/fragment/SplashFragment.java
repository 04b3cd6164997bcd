/*
 * Holds the splash screen while two jobs run side by side: a background task refreshes contact
 * names for stored calls and removes old records, and an interstitial ad loads. Each job sets its
 * own flag when it ends, and whichever finishes second calls showHome. If ads are not to be
 * loaded, the ad flag starts as true, so only the data task gates the switch. showHome then
 * replaces the splash with the main screen, but only when the app lock is off or already unlocked.
 */
package com.calvetix.callrecorder.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    private LoadDataTask loadTask;

    @Override
    public void onDestroy() {
        // Clears the background image so its bitmap is not held after the view is gone.
        if (getView() != null) {
            ImageView imageView = getView().findViewById(R.id.img_bg);
            if (imageView != null)
                imageView.setImageBitmap(null);
        }
        // A running task is cancelled and dropped. One that has already finished is kept, so
        // onResume does not start a second one.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task starts on the first resume only; later resumes find loadTask set and skip it.
        // It runs on the thread pool executor, not the default serial executor.
        if (loadTask == null) {
            loadTask = new LoadDataTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private InterstitialAd interstitialAd;
    private boolean adDone = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        interstitialAd = new InterstitialAd(requireActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_full_ad_id));
        // When ads are enabled, success and failure both set adDone, so a failed ad never blocks
        // the move to the main screen.
        if (AppUtils.shouldLoadAds(requireActivity())) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    adDone = true;
                    if (dataLoaded)
                        showHome();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adDone = true;
                    if (dataLoaded)
                        showHome();
                }
            });
        } else {
            adDone = true;
        }
    }

    public static Fragment newInstance() {
        return new SplashFragment();
    }

    private static class LoadDataTask extends AsyncTask<Void, Void, Void> {
        // Weak reference so a running task does not keep the fragment alive.
        private WeakReference<SplashFragment> fragmentRef;

        LoadDataTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                // The task works through the application context, so that after the reference
                // check the fragment itself is not needed.
                SharedPreferences.Editor editor = AppUtils.getContactNamePrefs(MyApplication.getAppContext()).edit();

                List<String> list = CallDatabaseHelper.getInstance(MyApplication.getAppContext()).getAllPhoneNumbers();
                CallDatabaseHelper callDatabaseHelper = CallDatabaseHelper.getInstance(MyApplication.getAppContext());
                // Placeholder entries "Outgoing" and "Incoming" are skipped, since they are not
                // real phone numbers.
                for (String phoneNumber : list) {
                    if (!phoneNumber.equals("Outgoing") && !phoneNumber.equals("Incoming")) {
                        String name = AppUtils.getContactName(MyApplication.getAppContext(), phoneNumber);
                        // Each looked-up name is cached in the contact-name preferences, keyed by
                        // its phone number.
                        editor.putString(phoneNumber, name);
                        String currentName = callDatabaseHelper.getPeopleNameByPhone(phoneNumber);
                        // The database is updated when the stored name differs from the looked-up
                        // one ignoring case, or when none is stored and the lookup is not empty.
                        // For example, stored "Ann" and looked-up "ann" gives no update, while
                        // stored "Ann" and looked-up "Anna" does.
                        if ((currentName != null && !currentName.equalsIgnoreCase(name)) || (currentName == null) && !TextUtils.isEmpty(name)) {
                            callDatabaseHelper.updatePeopleNameByPhone(phoneNumber, name);
                        }
                    }
                }
                // All cached names are written in one apply after the loop, and old records are
                // deleted only after the names are refreshed.
                editor.apply();
                callDatabaseHelper.deleteOldRecords(MyApplication.getAppContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread. If the fragment has been collected, the result is dropped.
            if (fragmentRef.get() != null) {
                fragmentRef.get().onDataLoaded();
            }
        }
    }

    private boolean dataLoaded = false;

    /**
     * Sets the data flag and moves on only if the ad step has already finished. Otherwise the ad
     * listener calls showHome later.
     */
    private void onDataLoaded() {
        dataLoaded = true;
        if (adDone)
            showHome();
    }

    public void showHome() {
        int state = MainActivity.lockState;
        // The splash is replaced only when the lock is open or off and the fragment is still
        // attached. In any other state it stays on screen.
        if ((state == MainActivity.STATE_LOCK_DISABLED || state == MainActivity.STATE_UNLOCKED) && getActivity() != null) {
            // Uses commitAllowingStateLoss, so the switch still goes through if it happens after
            // the activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, MainFragment.newInstance())
                    .commitAllowingStateLoss();
            // The interstitial is shown only if it actually loaded. A failed or skipped ad just
            // lets the main screen appear.
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }
}
