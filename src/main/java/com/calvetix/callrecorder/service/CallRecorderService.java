/*
 * One call is recorded at a time, through fields shared by the command handler, the recorder setup
 * and the stop path. onStartCommand sets the foreground state and dispatches start and stop
 * actions; startRecord filters the number, builds the file path and starts either MediaRecorder
 * (m4a, ogg) or an AudioRecord read by a LAME encoding thread (mp3). stopRecord ends the capture,
 * waits for the encoder, releases the recorders, then caches the contact name, inserts a Call row,
 * broadcasts FINISH_RECORD_ACTION and may post a finished notice. releaseRecorders clears the
 * recorder fields after both success and failure.
 */
package com.calvetix.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.fragment.MainFragment;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.model.Call;
import com.media.auto.callrecorder.R;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records calls on the start and stop commands of CallReceiver and saves each recording as a row
 * of CallDatabaseHelper. While recording is enabled it runs, in the foreground with an ongoing
 * notification only when "show_notification" is on; "action_stop_foreground" stops it.
 */
public class CallRecorderService extends Service {

    private static final String LOG_TAG = "RecLog";
    private static final String CHANNEL_ID = "call_recorder";
    /**
     * The ongoing foreground notification and the finished notice use different IDs so posting one
     * never replaces the other; each new finished notice replaces the previous one.
     */
    private static final int FOREGROUND_ID = 1;
    private static final int RECORDED_ID = 2;
    /**
     * 44100 Hz mono input for the mp3 path, used both by AudioRecord and as LAME's input rate.
     */
    private static final int SAMPLE_RATE = 44100;

    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private Thread encodeThread;
    /**
     * Volatile because the encode thread polls it: set true just before capture starts and false
     * first thing in stopRecord so the loop ends.
     */
    private volatile boolean isRecording;
    /**
     * Details of the call being recorded, set in startRecord and read in stopRecord to date and
     * store the recording.
     */
    private String phoneNumber;
    private int callType;
    private long startTime;
    private String filePath;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No action (MainActivity, or a restart after the system killed the service) and
        // "action_start_foreground" only set the service's foreground state.
        String action = intent != null ? intent.getAction() : null;
        if ("action_stop_foreground".equals(action)) {
            // A recording in progress is saved before the service stops itself.
            stopRecord();
            stopForeground(true);
            stopSelf();
            // Not sticky, so the system does not recreate a service the user asked to stop.
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = AppUtils.getPreferences(this);
        // Read on every command, so a change to "show_notification" takes effect on the next start
        // or stop command.
        if (prefs.getBoolean("show_notification", false)) {
            startForeground(FOREGROUND_ID, buildNotification(getString(R.string.notification_recording_on), true));
        } else {
            stopForeground(true);
        }
        if ("action_start_record".equals(action)) {
            // An action can only be present when intent is non-null, so reading extras here cannot
            // hit a null intent; a missing call type defaults to incoming.
            startRecord(intent.getStringExtra("extra_phone_number"), intent.getIntExtra("extra_call_type", Call.INCOMING_CALL));
        } else if ("action_stop_record".equals(action)) {
            stopRecord();
        }
        // Sticky asks the system to recreate the service after killing it, so it keeps waiting for
        // call commands.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A recording still running when the service is destroyed is finished and stored as a Call
        // row.
        stopRecord();
        super.onDestroy();
    }

    /**
     * Excluded numbers ("number;number;...") are never recorded. "record_from" is the index into
     * list_record_from: 0 every number, 1 contacts only, 2 numbers not in contacts.
     */
    private boolean shouldRecord(String number) {
        SharedPreferences prefs = AppUtils.getPreferences(this);
        // The default "" splits into one empty string, which the isEmpty check skips;
        // PhoneNumberUtils.compare matches numbers loosely, ignoring formatting.
        for (String excluded : prefs.getString("excluded_numbers", "").split(";")) {
            if (!excluded.isEmpty() && PhoneNumberUtils.compare(excluded, number)) {
                return false;
            }
        }
        int recordFrom = prefs.getInt("record_from", 0);
        if (recordFrom == 0) {
            return true;
        }
        boolean isContact = AppUtils.getContactName(this, number) != null;
        // Any "record_from" other than 0 and 1 behaves like 2. The contact check goes through the
        // contacts provider, so without that permission every number counts as not in contacts.
        return recordFrom == 1 ? isContact : !isContact;
    }

    private void startRecord(String number, int type) {
        // A second start while recording is ignored, and a null number is never recorded.
        if (isRecording || number == null || !shouldRecord(number)) {
            Logger.debug(LOG_TAG, "startRecord skipped " + number);
            return;
        }
        SharedPreferences prefs = AppUtils.getPreferences(this);
        // "format_type" 0 mp3, 1 m4a, 2 ogg; "bitrate_value" in kbps, 0 keeps the format's default.
        int format = prefs.getInt("format_type", 0);
        int bitrate = prefs.getInt("bitrate_value", 0);
        phoneNumber = number;
        callType = type;
        startTime = System.currentTimeMillis();
        // Names look like <number>_yyyyMMdd_HHmmss.<ext> from the start time; any format_type
        // other than 1 or 2 gives mp3, matching the recorder chosen below.
        String fileName = number + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(startTime))
                + (format == 1 ? ".m4a" : format == 2 ? ".ogg" : ".mp3");
        filePath = new File(AppUtils.getRecordPath(this), fileName).getAbsolutePath();
        // Set before capture starts because the mp3 thread loops only while it is true.
        isRecording = true;
        try {
            if (format == 1 || format == 2) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                mediaRecorder.setOutputFormat(format == 1 ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.OGG);
                mediaRecorder.setAudioEncoder(format == 1 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.OPUS);
                if (bitrate > 0) {
                    // The preference is in kbps and MediaRecorder takes bits per second: 128
                    // becomes 128000.
                    mediaRecorder.setAudioEncodingBitRate(bitrate * 1000);
                }
                mediaRecorder.setOutputFile(filePath);
                // prepare has to come after every setter and before start, as MediaRecorder's
                // state machine requires.
                mediaRecorder.prepare();
                mediaRecorder.start();
            } else {
                startMp3Record(bitrate);
            }
            Logger.debug(LOG_TAG, "startRecord " + filePath);
        } catch (Exception e) {
            // On any setup failure the state is reset so the next start command can try again; no
            // Call row is stored, since stopRecord returns early when not recording.
            e.printStackTrace();
            isRecording = false;
            releaseRecorders();
        }
    }

    /**
     * Reads 16-bit mono PCM from AudioRecord and encodes it with LAME on a background thread
     * until isRecording turns false.
     */
    private void startMp3Record(int bitrate) throws IOException {
        // jump3r splits LAME into module objects that refer to one another; the setModules calls
        // wire them together before lame_init is used.
        final Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        // No MPGLib: it only decodes, and nothing is decoded here.
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, null);
        bitStream.setModules(gainAnalysis, null, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);

        // lame_init returns default flags; the fields set here only take effect once
        // lame_init_params processes them.
        final LameGlobalFlags lameFlags = lame.lame_init();
        lameFlags.in_samplerate = SAMPLE_RATE;
        lameFlags.num_channels = 1;
        lameFlags.write_id3tag_automatic = false;
        if (bitrate > 0) {
            // brate is in kbps like the preference; left unset, LAME keeps its default.
            lameFlags.brate = bitrate;
        }
        lame.lame_init_params(lameFlags);

        // The smallest buffer the device allows, in bytes, for 16-bit mono at this rate.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord = recorder;
        // Two bytes per 16-bit sample, so pcm holds bufferSize / 2 samples; samples mirrors it as
        // ints for LAME.
        final short[] pcm = new short[bufferSize / 2];
        final int[] samples = new int[pcm.length];
        // Worst-case LAME output for pcm.length samples, 1.25 bytes per sample plus 7200: with
        // 1792 samples that is 7200 + 2240 = 9440 bytes.
        final byte[] mp3 = new byte[7200 + pcm.length * 5 / 4];
        // Opened before the thread starts; from then on only the thread writes and closes it.
        final FileOutputStream out = new FileOutputStream(filePath);
        recorder.startRecording();
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        // read blocks until data is there and returns the count, or a negative
                        // error code, which the count > 0 check skips.
                        int count = recorder.read(pcm, 0, pcm.length);
                        // LAME takes full-scale 32-bit samples.
                        for (int i = 0; i < count; i++) {
                            // Shifting by 16 puts the 16-bit value in the top half: 16384 becomes
                            // 1073741824.
                            samples[i] = pcm[i] << 16;
                        }
                        if (count > 0) {
                            // The same array goes in as both channel buffers since the input has
                            // one channel; only the byte count LAME returns is written.
                            out.write(mp3, 0, lame.lame_encode_buffer_int(lameFlags, samples, samples, count, mp3, 0, mp3.length));
                        }
                    }
                    // Once the loop ends, flush writes the frames LAME still holds, and the file
                    // is closed before the thread ends, which stopRecord's join waits for.
                    out.write(mp3, 0, lame.lame_encode_flush(lameFlags, mp3, 0, mp3.length));
                    lame.lame_close(lameFlags);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        encodeThread.start();
    }

    private void stopRecord() {
        // Repeated stop commands, and onDestroy after a stop, do nothing.
        if (!isRecording) {
            return;
        }
        // Cleared first so the encode loop ends on its next check.
        isRecording = false;
        // The duration is measured on the clock from startRecord, not read back from the file.
        long fileDuration = System.currentTimeMillis() - startTime;
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
            if (audioRecord != null) {
                // Stopping AudioRecord ends its blocking read; join then waits for the flush and
                // close, so the file is finished and no longer read before releaseRecorders frees
                // the recorder.
                audioRecord.stop();
                encodeThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released even when stopping throws, so the next recording starts from null recorder
            // fields.
            releaseRecorders();
        }
        Logger.debug(LOG_TAG, "stopRecord " + filePath);

        // The name found now is cached by number, and the same value goes into the Call row; an
        // unknown number stores a null name.
        String peopleName = AppUtils.getContactName(this, phoneNumber);
        if (peopleName != null) {
            AppUtils.getContactNamePrefs(this).edit().putString(phoneNumber, peopleName).apply();
        }
        // Day key in the form yyyyMMdd, the same date part as the file name, taken from the start
        // time.
        String createdDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(startTime));
        CallDatabaseHelper.getInstance(this).insertCall(new Call(phoneNumber, peopleName, callType, startTime, "", false, filePath, fileDuration, createdDay));
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(MainFragment.FINISH_RECORD_ACTION).setPackage(getPackageName()));

        if (AppUtils.getPreferences(this).getBoolean("show_notification", false)) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Names the contact when one was found, otherwise the raw number.
            manager.notify(RECORDED_ID, buildNotification(getString(R.string.notification_call_recorded, peopleName != null ? peopleName : phoneNumber), false));
        }
    }

    private void releaseRecorders() {
        // Fields are nulled after release so stopRecord and later recordings never use a released
        // recorder.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        encodeThread = null;
    }

    private Notification buildNotification(String text, boolean ongoing) {
        // Channels exist from Android 8; creating an existing channel again does not add a second
        // one, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE exists from Android 6, so older versions pass 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The ongoing notice cannot be swiped away and stays until stopForeground; the finished
        // notice closes when tapped.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build();
    }
}
