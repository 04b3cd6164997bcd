/*
 * Drives the call list's cut and upload actions end to end under Robolectric. The cut test seeds
 * one call whose file is a generated six-second mp3 and opens the editor from the row's action
 * sheet. It then checks a cancel, a refused range and a valid save against the folder, the new
 * file's frame count and the new database row. The upload test checks that nothing happens
 * offline, then answers Drive's folder chooser and runs the service the upload starts. The
 * database helper singleton is cleared before each test.
 */
package com.calvetix.callrecorder;

import static com.calvetix.callrecorder.RecordActionsTest.click;
import static com.calvetix.callrecorder.RecordActionsTest.db;
import static com.calvetix.callrecorder.RecordActionsTest.list;
import static com.calvetix.callrecorder.RecordActionsTest.openSheet;
import static com.calvetix.callrecorder.RecordActionsTest.row;
import static com.calvetix.callrecorder.RecordActionsTest.seed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.SeekBar;

import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.service.DriveUploadService;
import com.calvetix.ringdroid.RingdroidEditorFragment;
import com.google.android.gms.drive.DriveId;
import com.media.auto.callrecorder.R;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/** Cutting a recording into a new record, and uploading one to Drive. */
@RunWith(RobolectricTestRunner.class)
public class CutAndUploadTest {

    @Before
    public void freshDatabase() {
        // Clears the static helper so a test does not reuse the one made during an earlier test.
        ReflectionHelpers.setStaticField(CallDatabaseHelper.class, "_instance", null);
    }

    /** Six seconds of a 440 Hz tone as 64 kbit/s mono mp3 at 44.1 kHz, encoded with jump3r. */
    static byte[] sixSecondMp3() {
        // The format is mono, 16-bit, signed, little-endian PCM at 44.1 kHz, which is the layout
        // the byte loop below writes. 64 is the bitrate in kbit/s, which gives frames of 208 or
        // 209 bytes.
        LameEncoder encoder = new LameEncoder(new AudioFormat(44100, 16, 1, true, false), 64,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // Each sample takes two bytes: 44100 × 6 × 2 = 529200 bytes, which is 264600 samples.
        byte[] pcm = new byte[44100 * 6 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // A sine at 30% of full scale, about ±9830, so no sample clips.
            short sample = (short) (Math.sin(2 * Math.PI * 440 * i / 44100) * 0.3 * Short.MAX_VALUE);
            // The low byte comes first, to match the little-endian format given to the encoder.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        // Each call takes at most getPCMBufferSize bytes, so the last chunk is cut to what is
        // left. Each call returns how many mp3 bytes it put in buffer, and only those are written.
        for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
            mp3.write(buffer, 0, encoder.encodeBuffer(pcm, offset, Math.min(encoder.getPCMBufferSize(), pcm.length - offset), buffer));
        }
        // encodeFinish flushes the frames the encoder still holds; without it the file would end
        // early.
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return mp3.toByteArray();
    }

    /** Counts the MPEG-1 Layer III frames of a file that must hold nothing else. */
    static int frames(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // MPEG-1 Layer III bitrates in kbit/s, looked up by the header's 4-bit index. Index 0 is
        // free format, which gives no length this counter can use.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int count = 0;
        int position = 0;
        while (position < bytes.length) {
            // Each frame must start with the sync bits and the MPEG-1 Layer III bits. The 0xFE
            // mask ignores the protection bit, so 0xFA and 0xFB both pass. Any other data, such as
            // a tag, fails here.
            assertTrue("frame at " + position, (bytes[position] & 0xFF) == 0xFF && (bytes[position + 1] & 0xFE) == 0xFA);
            // A frame is 144000 × kbps / 44100 bytes plus the padding bit. At 64 kbit/s that is
            // 9216000 / 44100 = 208 in integer division, or 209 with padding. The divisor fixes
            // the sample rate at 44.1 kHz.
            position += 144000 * kbps[(bytes[position + 2] & 0xFF) >> 4] / 44100 + ((bytes[position + 2] >> 1) & 1);
            count++;
        }
        // The last frame must end exactly at the end of the file, not run past it.
        assertEquals(bytes.length, position);
        return count;
    }

    /**
     * Row 1 of the list holds the seeded call. The cast fails if the cut action opened any other
     * screen.
     */
    static RingdroidEditorFragment openCut(MainActivity activity) {
        click(openSheet(activity, row(list(activity, 2), 1)), R.id.action_cut);
        return (RingdroidEditorFragment) StartApp.screen(activity);
    }

    @Test
    public void cutSavesThePartAsANewRecord() throws Exception {
        // The first argument is stored as the phone number, as the checks on the copy show.
        Call original = seed("Outgoing", "Bob", 2, 60000, "tone.mp3", sixSecondMp3());
        File folder = new File(original.getFilePath()).getParentFile();
        MainActivity activity = StartApp.launch();
        // A snapshot of the folder, compared after each step to prove that cancel and a refused
        // save write no file.
        List<String> before = Arrays.asList(folder.list());

        // Cancel leaves the files and records as they were.
        View editor = openCut(activity).getView();
        click(editor, R.id.btn_cancel);
        assertTrue(StartApp.screen(activity) instanceof MainFragment);
        assertEquals(before, Arrays.asList(folder.list()));
        assertEquals(1, db().getAllCalls().size());

        editor = openCut(activity).getView();
        SeekBar start = editor.findViewById(R.id.seek_bar_start);
        SeekBar end = editor.findViewById(R.id.seek_bar_end);
        // The bars count milliseconds. The 150 allows the length to differ from 6000 by about six
        // 26 ms frames.
        assertTrue("length " + end.getMax(), Math.abs(end.getMax() - 6000) < 150);
        // The end handle starts at the full length, so an untouched selection covers the whole
        // file.
        assertEquals(end.getMax(), end.getProgress());

        // An end not after the start is refused.
        start.setProgress(4000);
        end.setProgress(2000);
        click(editor, R.id.btn_save);
        assertEquals(activity.getString(R.string.msg_cut_end_before_start), ShadowToast.getTextOfLatestToast());
        assertTrue(StartApp.screen(activity) instanceof RingdroidEditorFragment);
        assertEquals(before, Arrays.asList(folder.list()));

        start.setProgress(2000);
        end.setProgress(4000);
        // The list reads the new file's length with MediaMetadataRetriever, which the host answers only
        // for paths it was given: the file is named after the clock at Save, so any name of the next
        // minute is given.
        long now = System.currentTimeMillis();
        // One registration per millisecond, 60000 in all. Each gives 2000 ms, which is the
        // duration the copy's record later holds.
        for (long time = now; time < now + 60000; time++) {
            ShadowMediaMetadataRetriever.addMetadata(new File(folder, "tone_cut_" + time + ".mp3").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        }
        click(editor, R.id.btn_save);
        assertTrue(StartApp.screen(activity) instanceof MainFragment);
        List<String> after = new ArrayList<>(Arrays.asList(folder.list()));
        after.removeAll(before);
        // Exactly one new file appears, whatever its clock-based name.
        assertEquals(1, after.size());
        File cut = new File(folder, after.get(0));
        String cutPath = cut.getAbsolutePath();
        // Each frame holds 1152 samples, about 26.1 ms at 44.1 kHz, so 77 frames give 2.011 s,
        // inside the 0.1 s margin.
        double seconds = frames(cut) * 1152 / 44100.0;
        assertEquals(2.0, seconds, 0.1);

        list(activity, 3);
        // The copy is the first record getAllCalls returns, ahead of the original.
        Call copy = db().getAllCalls().get(0);
        assertEquals(cutPath, copy.getFilePath());
        assertEquals("Outgoing", copy.getPhoneNumber());
        assertEquals("Bob", copy.getPeopleName());
        assertEquals(2, copy.getType());
        assertEquals(2000, copy.getFileDuration());
        // Cutting writes a new file and leaves the source in place.
        assertTrue(new File(original.getFilePath()).exists());
    }

    @Test
    public void uploadSendsTheFileToTheChosenDriveFolder() throws Exception {
        // A repeating byte pattern rather than one value, so a truncated or shifted copy fails the
        // final comparison.
        byte[] bytes = new byte[12345];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        seed("0901234567", null, 1, 60000, "upload.mp3", bytes);
        MainActivity activity = StartApp.launch();
        File drive = new File(activity.getFilesDir(), "drive");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the services started at launch, so the next started service checked below can only
        // come from the upload.
        shadowOf(activity.getApplication()).clearStartedServices();

        // Without a network only the message shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View sheet = openSheet(activity, row(list(activity, 2), 1));
        click(sheet, R.id.action_upload);
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        // Offline there is no chooser request, no started service and no drive folder.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(drive.exists());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(sheet, R.id.action_upload);
        // Drive's folder chooser was asked for under request 198; it answers with the folder's id.
        assertEquals(198, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent chosen = new Intent().putExtra("response_drive_id", DriveId.decodeFromString("DriveId:folder42"));
        // Delivers the chooser's reply with RESULT_OK as the result of the activity that the
        // upload started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);

        Intent upload = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DriveUploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records a started service, so it is built here and its onStartCommand
        // is run with start id 1.
        Robolectric.buildService(DriveUploadService.class, upload).create().startCommand(0, 1);
        File uploaded = new File(drive, "folder42/upload.mp3");
        // Polls until the success toast appears, before the file and the folder are checked.
        StartApp.waitFor(activity, () -> activity.getString(R.string.msg_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.msg_upload_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
        // Only the chosen folder is created under drive.
        assertArrayEquals(new String[]{"folder42"}, drive.list());
    }
}
