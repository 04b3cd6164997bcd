/*
 * Drives the app lock from start to finish on Robolectric. It sets a passcode from the settings
 * screen, checks that both a newly created activity and a resumed one ask for it, and then turns
 * the lock off again. The first activity stays open the whole time and is used again at the end to
 * disable the lock. A second activity with its own controller plays the fresh start and the return
 * from background. Shared statics are reset with the application before each test and with null
 * after it.
 */
package com.calvetix.callrecorder;

import static com.calvetix.callrecorder.HomeAndSettingsTest.clickView;
import static com.calvetix.callrecorder.HomeAndSettingsTest.step;
import static com.calvetix.callrecorder.HomeAndSettingsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.widget.SwitchCompat;

import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.fragment.PassCodeFragment;
import com.calvetix.callrecorder.fragment.SettingFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.media.auto.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app lock: set, use on start and on return, and disable the passcode. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HomeAndSettingsTest.resetStatics(app);
    }

    @After
    public void tearDown() throws Exception {
        HomeAndSettingsTest.resetStatics(null);
    }

    /**
     * Presses one keypad button per character, picking the button by the digit's offset from '0':
     * '7' - '0' = 7 selects btn_7. A non-digit gives an index outside the array and throws. step()
     * runs once after the last press, so callers see the result of the whole code.
     */
    private static void type(MainActivity activity, String code) {
        int[] ids = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char digit : code.toCharArray()) {
            HomeAndSettingsTest.view(activity, ids[digit - '0']).performClick();
        }
        step();
    }

    @Test
    public void passwordIsSetAskedOnStartAndReturnAndDisabled() {
        SharedPreferences prefs = AppUtils.getPreferences(app);
        MainActivity first = StartApp.launch();
        clickView(first, R.id.nav_setting);
        clickView(first, R.id.app_lock);
        assertTrue(StartApp.screen(first) instanceof PassCodeFragment);
        // The first four digits set the code and the next four must repeat it. Here they differ,
        // so a toast appears and the lock stays off.
        type(first, "1234");
        type(first, "5678");
        assertEquals(first.getString(R.string.msg_retype_pass_not_match), toast());
        assertFalse(prefs.getBoolean("enable_app_lock", false));
        // A matching pair stores the code under "password", turns "enable_app_lock" on and goes
        // back to settings with the switch checked.
        type(first, "1234");
        type(first, "1234");
        assertEquals("1234", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        assertTrue(StartApp.screen(first) instanceof SettingFragment);
        assertTrue(((SwitchCompat) HomeAndSettingsTest.view(first, R.id.switch_app_lock)).isChecked());

        // A new start asks for the code: a wrong one warns and stays, the right one opens home.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        step();
        assertTrue(StartApp.screen(activity) instanceof PassCodeFragment);
        type(activity, "9999");
        assertEquals(activity.getString(R.string.msg_password_wrong), toast());
        assertTrue(StartApp.screen(activity) instanceof PassCodeFragment);
        type(activity, "1234");
        StartApp.waitFor(activity, () -> StartApp.screen(activity) instanceof MainFragment);
        assertTrue(StartApp.screen(activity) instanceof MainFragment);

        // Leaving and coming back asks again; back on the passcode leaves the app.
        controller.pause().stop().restart().start().resume();
        step();
        assertTrue(StartApp.screen(activity) instanceof PassCodeFragment);
        type(activity, "1234");
        assertTrue(StartApp.screen(activity) instanceof MainFragment);
        // The second return is answered with back instead of the code, which must finish the
        // activity rather than show home.
        controller.pause().stop().restart().start().resume();
        step();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Disabling needs the code and clears it.
        clickView(first, R.id.app_lock);
        type(first, "1234");
        assertFalse(prefs.getBoolean("enable_app_lock", true));
        assertNull(prefs.getString("password", null));
        assertEquals(first.getString(R.string.msg_disable_app_lock), toast());
        assertFalse(((SwitchCompat) HomeAndSettingsTest.view(first, R.id.switch_app_lock)).isChecked());
    }
}
