/*
 * Tests automatic recording without a real phone. The test sends phone-state and outgoing-call
 * broadcasts on the application, collects the start-service commands they cause and runs them on
 * one CallRecorderService instance. It then reads back the saved rows, the recording file, the
 * finish broadcasts and the notification state. After each test the service still running is
 * destroyed and the database closed. phoneStatesGiveStartAndStopCommands compares only the command
 * actions and extras, without running the service.
 */
package com.calvetix.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.receiver.PhoneCallReceiver;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.media.auto.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Automatic recording: the manifest's CallReceiver gets the platform's phone state broadcasts,
 * sends its commands to CallRecorderService, which records the call and saves a row.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private static final String NUMBER = "0123456789";
    private static final String CONTACT = "Lan Phạm";
    /**
     * Platform state strings, sent in EXTRA_STATE of each phone-state broadcast.
     */
    private static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    private static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    private static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    private Application app;
    /**
     * The one live service: created on the first command, set back to null once it stops itself.
     */
    private ServiceController<CallRecorderService> service;
    /**
     * Grows with every command so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Static state that would outlive one test: the receiver's last call, the database and the application.
        setStatic(PhoneCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        setStatic(PhoneCallReceiver.class, "savedPhoneNumber", null);
        setStatic(CallDatabaseHelper.class, "_instance", null);
        app = RuntimeEnvironment.getApplication();
        setStatic(MyApplication.class, "sInstance", app);
    }

    @After
    public void tearDown() throws Exception {
        // A service still running at the end, such as after the last notification command, is
        // destroyed here.
        if (service != null) {
            service.destroy();
        }
        // Closes the database the test opened before clearing the singleton, so the next
        // getInstance opens a new one.
        Field instance = CallDatabaseHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((CallDatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    @Test
    public void incomingAndOutgoingCallsAreRecordedAndListed() throws Exception {
        // Registers the Contacts provider below under the contacts authority, so a lookup of
        // NUMBER returns CONTACT.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        MainActivity activity = StartApp.launch();
        long before = System.currentTimeMillis();
        // RINGING then OFFHOOK is an answered incoming call. OFFHOOK queues the start command that
        // runServices then runs, and IDLE queues the stop.
        phoneState(RINGING, NUMBER);
        phoneState(OFFHOOK, NUMBER);
        runServices();
        phoneState(IDLE, NUMBER);
        runServices();

        // An outgoing call is announced by this broadcast with the dialled number before OFFHOOK,
        // which carries no number.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"));
        phoneState(OFFHOOK, null);
        runServices();
        phoneState(IDLE, null);
        runServices();

        List<Call> calls = CallDatabaseHelper.getInstance(app).getAllCalls();
        assertEquals(2, calls.size());
        // Rows come back newest first, so index 0 is the later, outgoing call.
        Call incoming = calls.get(1);
        assertEquals(NUMBER, incoming.getPhoneNumber());
        assertEquals(Call.INCOMING_CALL, incoming.getType());
        assertEquals(Call.OUTGOING_CALL, calls.get(0).getType());
        assertEquals("555", calls.get(0).getPhoneNumber());
        assertTrue(incoming.getCallAt() >= before);
        // The day key is expected as yyyyMMdd of the call time, formatted with Locale.US.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(incoming.getCallAt())), incoming.getCreatedDay());
        File file = new File(incoming.getFilePath());
        assertEquals(new File(AppUtils.getRecordPath(app)), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        // The first three bytes must be an MP3 frame sync, meaning the first byte all ones and the
        // top three bits of the second set, or the "ID3" tag marker.
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(3, in.read(head));
        }
        assertTrue("mp3 frame or ID3 tag", (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0
                || new String(head, "ISO-8859-1").equals("ID3"));

        // One finish broadcast per recorded call, so two in all.
        int finished = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MainFragment.FINISH_RECORD_ACTION.equals(intent.getAction())) finished++;
        }
        assertEquals(2, finished);
        // Two rows under one day section.
        StartApp.waitFor(activity, () -> listed(activity) == 3);
        assertEquals(3, listed(activity));
        // The contact's recording is listed under its name at once, not only after a new start.
        RecyclerView list = activity.findViewById(R.id.main_layout).findViewById(R.id.rv_call);
        // Row 0 is the day header and row 1 the newer outgoing call, so row 2 is the incoming call
        // from the contact.
        assertEquals(CONTACT, ((TextView) RecordActionsTest.row(list, 2).findViewById(R.id.text_people_name)).getText().toString());

        // "show notification" switched off: the next command takes the service out of the foreground.
        AppUtils.getPreferences(app).edit().putBoolean("show_notification", false).commit();
        // A plain command with no action, so the service re-reads the notification setting.
        app.startService(new Intent(app, CallRecorderService.class));
        runServices();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        }
    }

    /** The host's contacts provider, as a phone has one: NUMBER is the contact CONTACT. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns the requested columns for any query. Only a URI whose last segment is NUMBER
         * gets a row, with DISPLAY_NAME set to CONTACT and every other column null, so any other
         * number finds no contact.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (NUMBER.equals(uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? CONTACT : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing; onCreate returns true so the provider counts as
         * started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void m4aRecordingStopsWhenRecordingIsSwitchedOff() throws Exception {
        // format_type 1 selects m4a output in MPEG-4, as the assertions below check.
        AppUtils.getPreferences(app).edit().putInt("format_type", 1).commit();
        phoneState(RINGING, NUMBER);
        phoneState(OFFHOOK, NUMBER);
        runServices();
        // Reads the service's private recorder so its shadow state can be checked while the call
        // is still on.
        MediaRecorder recorder = (MediaRecorder) field(service.get(), "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        // Kept aside because runServices sets `service` to null once the instance stops itself.
        CallRecorderService recorderService = service.get();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(new File(AppUtils.getRecordPath(app)), new File(shadow.getOutputPath()).getParentFile());
        assertTrue(shadow.getOutputPath().endsWith(".m4a"));
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());

        // The recording switch sends action_stop_foreground while the call is still on.
        app.startService(new Intent(app, CallRecorderService.class).setAction("action_stop_foreground"));
        runServices();
        assertTrue(shadowOf(recorderService).isStoppedBySelf());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void excludedNumbersAndRecordFromAreHonoured() throws Exception {
        File folder = new File(AppUtils.getRecordPath(app));
        // Entries are separated by ';'. NUMBER written with dashes still excludes the call, so the
        // match ignores those dashes.
        AppUtils.getPreferences(app).edit().putString("excluded_numbers", "999;0123-456-789;").commit();
        incomingCall(NUMBER);
        assertEquals(0, CallDatabaseHelper.getInstance(app).getAllCalls().size());

        // Contacts only: the number is in no contact.
        AppUtils.getPreferences(app).edit().putString("excluded_numbers", "").putInt("record_from", 1).commit();
        incomingCall(NUMBER);
        assertEquals(0, CallDatabaseHelper.getInstance(app).getAllCalls().size());
        // The skipped call leaves no .mp3 file in the record folder either.
        assertEquals(0, folder.list((dir, name) -> name.endsWith(".mp3")).length);

        // Numbers not in contacts.
        AppUtils.getPreferences(app).edit().putInt("record_from", 2).commit();
        incomingCall(NUMBER);
        // No contacts provider is registered in this test, so NUMBER has no contact and is
        // recorded under setting 2.
        assertEquals(1, CallDatabaseHelper.getInstance(app).getAllCalls().size());
    }

    @Test
    public void phoneStatesGiveStartAndStopCommands() {
        // Missed call: no command; its number is not kept for the next call.
        phoneState(RINGING, NUMBER);
        phoneState(IDLE, null);
        // No queued start-service intent means the receiver sent no command.
        assertNull(shadowOf(app).getNextStartedService());

        // Answered incoming call; a repeated state is ignored.
        phoneState(RINGING, NUMBER);
        phoneState(OFFHOOK, null);
        phoneState(OFFHOOK, null);
        // The repeated OFFHOOK changes nothing, so exactly one start command is queued.
        assertCommands("action_start_record:" + NUMBER + ":" + Call.INCOMING_CALL);
        phoneState(IDLE, null);
        // The stop command carries no number, shown as null, and no call type, shown as the -1
        // default.
        assertCommands("action_stop_record:null:-1");

        // Outgoing with the dialled number, then without any number.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"));
        phoneState(OFFHOOK, null);
        phoneState(IDLE, null);
        assertCommands("action_start_record:555:" + Call.OUTGOING_CALL, "action_stop_record:null:-1");
        phoneState(OFFHOOK, null);
        phoneState(IDLE, null);
        // With no dialled number known, the start command uses "Outgoing" in place of a number.
        assertCommands("action_start_record:Outgoing:" + Call.OUTGOING_CALL, "action_stop_record:null:-1");

        // Recording switched off: no commands.
        AppUtils.getPreferences(app).edit().putBoolean("enable_record", false).commit();
        phoneState(RINGING, NUMBER);
        phoneState(OFFHOOK, null);
        phoneState(IDLE, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A whole answered incoming call, with its commands run on the service after both OFFHOOK and
     * IDLE.
     */
    private void incomingCall(String number) {
        phoneState(RINGING, number);
        phoneState(OFFHOOK, number);
        runServices();
        phoneState(IDLE, number);
        runServices();
    }

    /**
     * Sends one broadcast and idles the main looper so the receiver has handled it before the next
     * state. The number extra is left out when null, as for an OFFHOOK during an outgoing call.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the commands sent to CallRecorderService on one instance, as the platform does. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CallRecorderService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed, so the next command builds a new
            // instance as a fresh start would.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Runs main-thread work the commands posted, such as database writes reaching the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains every queued start-service intent into "action:number:type" strings and compares them
     * in order. A stop, for example, gives "action_stop_record:null:-1". Each intent must target
     * CallRecorderService.
     */
    private void assertCommands(String... expected) {
        List<String> actual = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(CallRecorderService.class.getName(), intent.getComponent().getClassName());
            actual.add(intent.getAction() + ":" + intent.getStringExtra("extra_phone_number") + ":" + intent.getIntExtra("extra_call_type", -1));
        }
        assertArrayEquals(expected, actual.toArray());
    }

    private static int listed(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.main_layout).findViewById(R.id.rv_call);
        // -1 while the list or its adapter does not exist yet, so waitFor keeps polling.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Reads a private instance field declared directly on the target's own class.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
