package com.calvetix.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.view.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Cuts the part of a recording between a start and an end the user sets into a new file in the
 * recordings folder, with the source's extension. mp3 files are cut by copying whole MPEG audio
 * frames; other formats by copying their samples with MediaExtractor and MediaMuxer.
 */
public class RingdroidEditorFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String ARG_FILE_PATH = "file_path";

    // Layer III bit rates in kbit/s by bit rate index, for MPEG-1 and for MPEG-2/2.5.
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // MPEG-1 sample rates; MPEG-2 halves them and MPEG-2.5 quarters them.
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private CutListener listener;
    private String filePath;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private TextView startText;
    private TextView endText;

    public static RingdroidEditorFragment newInstance(String filePath, CutListener listener) {
        RingdroidEditorFragment fragment = new RingdroidEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringdroid_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filePath = requireArguments().getString(ARG_FILE_PATH);
        int duration = 0;
        try {
            duration = (int) getDuration(filePath);
        } catch (IOException | RuntimeException e) {
            Logger.logError("Cannot read duration: " + e.toString());
        }
        startSeekBar = view.findViewById(R.id.seek_bar_start);
        endSeekBar = view.findViewById(R.id.seek_bar_end);
        startText = view.findViewById(R.id.text_start);
        endText = view.findViewById(R.id.text_end);
        ((TextView) view.findViewById(R.id.text_duration)).setText(getString(R.string.cut_length, AppUtils.formatTime(duration)));
        // The seek bars count milliseconds; the cut starts as the whole recording.
        startSeekBar.setMax(duration);
        endSeekBar.setMax(duration);
        endSeekBar.setProgress(duration);
        startSeekBar.setOnSeekBarChangeListener(this);
        endSeekBar.setOnSeekBarChangeListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        updateTimes();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            save();
        } else if (v.getId() == R.id.btn_cancel) {
            if (listener != null) {
                listener.onCutCancel();
            }
            close();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateTimes();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateTimes() {
        startText.setText(getString(R.string.cut_start, AppUtils.formatTime(startSeekBar.getProgress())));
        endText.setText(getString(R.string.cut_end, AppUtils.formatTime(endSeekBar.getProgress())));
    }

    private void close() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Writes the part between the two seek bars to <name>_cut_<time>.<extension> in the
     * recordings folder, reports its path and closes. An end not after the start is refused.
     */
    private void save() {
        long startMs = startSeekBar.getProgress();
        long endMs = endSeekBar.getProgress();
        if (endMs <= startMs) {
            ToastHelper.show(getContext(), R.string.msg_cut_end_before_start, Toast.LENGTH_SHORT);
            return;
        }
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.US);
        String baseName = dot < 0 ? name : name.substring(0, dot);
        File newFile = new File(AppUtils.getRecordPath(requireContext()), baseName + "_cut_" + System.currentTimeMillis() + extension);
        try {
            if (extension.equals(".mp3")) {
                try (OutputStream out = new FileOutputStream(newFile)) {
                    copyMp3Frames(filePath, startMs, endMs, out);
                }
            } else {
                copySamples(filePath, newFile.getAbsolutePath(), startMs, endMs, extension.equals(".ogg"));
            }
        } catch (IOException | RuntimeException e) {
            Logger.logError("Cut failed: " + e.toString());
            newFile.delete();
            ToastHelper.show(getContext(), R.string.msg_cut_fail, Toast.LENGTH_SHORT);
            return;
        }
        if (listener != null) {
            listener.onCutSuccess(newFile.getAbsolutePath());
        }
        close();
    }

    /**
     * Length in milliseconds: an mp3's is summed from its frames, any other file's is its first
     * track's duration.
     */
    private static long getDuration(String path) throws IOException {
        if (path.toLowerCase(Locale.US).endsWith(".mp3")) {
            return copyMp3Frames(path, 0, 0, null);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
        } finally {
            extractor.release();
        }
    }

    /**
     * Walks the MPEG audio frames of an mp3 file after a leading ID3v2 tag, skipping bytes that
     * start no frame. When out isn't null, the frames starting at or after startMs and before
     * endMs are written to it. Returns the length of the frames walked in milliseconds.
     */
    private static long copyMp3Frames(String path, long startMs, long endMs, OutputStream out) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] frame = new byte[2048];
            long length = file.length();
            long position = 0;
            if (length >= 10) {
                file.readFully(frame, 0, 10);
                if (frame[0] == 'I' && frame[1] == 'D' && frame[2] == '3') {
                    // The tag size is four 7-bit bytes, without the header and an optional footer.
                    position = 10 + ((frame[6] & 0x7F) << 21 | (frame[7] & 0x7F) << 14 | (frame[8] & 0x7F) << 7 | (frame[9] & 0x7F))
                            + ((frame[5] & 0x10) != 0 ? 10 : 0);
                }
            }
            double timeMs = 0;
            boolean first = true;
            while (position + 4 <= length && (out == null || timeMs < endMs)) {
                file.seek(position);
                file.readFully(frame, 0, 4);
                int header = (frame[0] & 0xFF) << 24 | (frame[1] & 0xFF) << 16 | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
                int version = (header >> 19) & 3; // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
                int bitrateIndex = (header >> 12) & 0xF;
                int rateIndex = (header >> 10) & 3;
                if ((header >>> 21) != 0x7FF || version == 1 || ((header >> 17) & 3) != 1
                        || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    position++;
                    continue;
                }
                int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
                int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int samples = version == 3 ? 1152 : 576;
                int frameLength = samples / 8 * bitrate / sampleRate + ((header >> 9) & 1);
                if (position + frameLength > length) {
                    break;
                }
                file.readFully(frame, 4, frameLength - 4);
                position += frameLength;
                if (first) {
                    first = false;
                    // A Xing/Info frame after the side information holds no audio, and if copied it
                    // would state the source's length.
                    boolean mono = ((header >> 6) & 3) == 3;
                    int tag = 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
                    String tagName = new String(frame, tag, 4, "ISO-8859-1");
                    if (tagName.equals("Xing") || tagName.equals("Info")) {
                        continue;
                    }
                }
                if (out != null && timeMs >= startMs) {
                    out.write(frame, 0, frameLength);
                }
                timeMs += samples * 1000.0 / sampleRate;
            }
            return (long) timeMs;
        }
    }

    /**
     * Copies the first track's samples from startMs to before endMs into a new MPEG-4 file, or an
     * Ogg file where the source is one (Android 10 and later).
     */
    private static void copySamples(String path, String newPath, long startMs, long endMs, boolean ogg) throws IOException {
        if (ogg && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("Ogg output needs Android 10");
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            extractor.selectTrack(0);
            muxer = new MediaMuxer(newPath, ogg ? MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(extractor.getTrackFormat(0));
            muxer.start();
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() < endMs * 1000) {
                if (extractor.getSampleTime() >= startMs * 1000) {
                    info.set(0, size, extractor.getSampleTime() - startMs * 1000, extractor.getSampleFlags());
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    public interface CutListener {
        void onCutSuccess(String path);

        void onCutCancel();
    }
}
