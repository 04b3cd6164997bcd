/*
 * Launches MainActivity under Robolectric, grants its permissions by answering the permission
 * activity that Dexter starts, and waits until the home fragment is on screen. idle and waitFor
 * run the main looper with short sleeps so that results posted from background threads are
 * handled; other tests use these, screen and the saved controller. The start test prints what the
 * launched home screen shows.
 */
package com.calvetix.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.media.auto.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, as README.md says: Robolectric builds the real MyApplication and
 * MainActivity from the manifest, the permission prompt that Dexter opens is answered with
 * "Allow", the splash runs to its end, and what is on screen is printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * These are granted on the shadow application and passed to Dexter's result callback as well.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The controller of the last launch, to recreate its activity. */
    static ActivityController<MainActivity> controller;

    /** Launches MainActivity, answers Dexter's prompt with "Allow" and waits for the home screen. */
    public static MainActivity launch() {
        // setup() takes the activity through create, start and resume. Any permission request it
        // makes shows up as a started activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // The prompt is answered only when the started activity is Dexter's. Otherwise nothing is
        // granted here.
        if (prompt != null && DexterActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
            // Lets Dexter's activity run its request before the answer comes.
            idle(5);
            // Granting on the shadow makes later permission checks pass, and not just this
            // callback.
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(PERMISSIONS);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // permission is reported as allowed.
            int[] granted = new int[PERMISSIONS.length];
            dexter.onRequestPermissionsResult(42, PERMISSIONS, granted);
            dexter.finish();
        }
        // The splash stays in main_layout until it finishes; launch returns once MainFragment has
        // replaced it.
        waitFor(activity, () -> screen(activity) instanceof com.calvetix.callrecorder.fragment.MainFragment);
        return activity;
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Runs the main looper while background work (AsyncTasks) finishes, until done or 30 s. */
    public static void waitFor(MainActivity activity, java.util.function.BooleanSupplier done) {
        // The 30 s limit ends the loop even when done never becomes true. No error is raised, so
        // callers assert afterwards.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(1);
        }
        // Three more rounds let work triggered by the last change, such as adapter updates,
        // finish.
        idle(3);
    }

    /**
     * Each round runs what is queued on the main looper, then sleeps 30 ms so background threads
     * can post results. The final idle handles anything posted during the last sleep; with rounds
     * 0 only that idle runs.
     */
    public static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        Fragment fragment = screen(activity);
        System.out.println("Screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        View root = activity.findViewById(R.id.main_layout);
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // The toolbar, tabs, list and empty message are each looked up in main_layout and printed
        // only when found.
        if (toolbar != null) {
            System.out.println("Toolbar: " + toolbar.getTitle());
        }
        TabLayout tabs = root.findViewById(R.id.tab_layout);
        if (tabs != null) {
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // Joins the tab titles with " | ", with no separator before the first.
                titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
            }
            System.out.println("Tabs: " + titles);
        }
        RecyclerView list = root.findViewById(R.id.rv_call);
        if (list != null && list.getAdapter() != null) {
            System.out.println("Rows listed: " + list.getAdapter().getItemCount());
        }
        TextView empty = root.findViewById(R.id.text_no_record);
        if (empty != null && empty.getVisibility() == View.VISIBLE) {
            System.out.println("Message: " + empty.getText());
        }
        View banner = activity.findViewById(R.id.ad_banner_container);
        System.out.println("Ad banner: " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
