/*
 * Plays one call recording and lists the other recordings for the same phone number so the user
 * can switch between them. onCreate reads the arguments and starts the MediaPlayer straight away.
 * onViewCreated then binds the views, and LoadCallsTask fetches the calls for the number from
 * CallDatabaseHelper and marks the playing one. progressRunnable, posted on handler, moves the
 * seek bar and time text every 200 ms while playing. The per-call action sheet routes edit,
 * rename, delete and cut back here; cut opens RingdroidEditorFragment, and a successful cut is
 * saved as a new call at the top of the list.
 */
package com.calvetix.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.adapter.CallPlayAdapter;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.CallDatabaseHelper;
import com.calvetix.callrecorder.helper.Logger;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.view.ToastHelper;
import com.calvetix.ringdroid.RingdroidEditorFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayRecordFragment extends BaseDialogFragment implements View.OnClickListener, CallActionSheet.CallActionListener, RingdroidEditorFragment.CutListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so it is shared by all instances; it is set to the number of the call whose action
     * sheet was last opened.
     */
    public static String selectedPhoneNumber;

    /**
     * Id of the call now loaded in mediaPlayer. playCall updates it, and playNext, playPrevious,
     * updateSelection, onPlayClick and onDelete all compare against it.
     */
    private int callId;
    private String phoneNumber;
    private String peopleName;
    private String filePath;

    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    private List<Call> calls;
    private CallPlayAdapter callAdapter;
    /**
     * Index in calls of the row whose action sheet was last opened; the note, rename and delete
     * handlers write to or remove at this index.
     */
    private int selectedIndex;
    private CallDatabaseHelper callDatabase;
    /**
     * Call being cut, kept so onCutSuccess can copy its number, name and type into the new record.
     */
    private Call pendingCall;

    private Handler handler = new Handler();
    /**
     * Reposts itself every 200 ms only while playing. Once playback stops the chain ends, so each
     * resume or seek must post it again. Progress comes from AppUtils.calculateProgress on the
     * position and duration, both in milliseconds.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long duration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();
                currentDurationText.setText(AppUtils.formatTime(currentDuration));
                int progress = AppUtils.calculateProgress(currentDuration, duration);
                seekBar.setProgress(progress);
                handler.postDelayed(progressRunnable, 200);
            }
        }
    };

    private TextView currentDurationText;
    private TextView durationText;
    private ImageView playPauseButton;
    private TextView peopleNameText;

    /**
     * Arguments go in a Bundle so the system can recreate the fragment with the same call;
     * onCreate reads them back under the same keys.
     */
    public static PlayRecordFragment newInstance(int callId, String phoneNumber, String peopleName, String filePath) {
        PlayRecordFragment fragment = new PlayRecordFragment();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        args.putString("extra_phone_number", phoneNumber);
        args.putString("extra_people_name", peopleName);
        args.putString("extra_file_path", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callDatabase = CallDatabaseHelper.getInstance(MyApplication.getAppContext());

        if (getArguments() != null) {
            callId = getArguments().getInt("extra_call_id");
            phoneNumber = getArguments().getString("extra_phone_number");
            peopleName = getArguments().getString("extra_people_name");
            filePath = getArguments().getString("extra_file_path");
        }

        // The player is created and started here, before any view exists; bindViews later reads
        // its duration and playing state.
        mediaPlayer = new MediaPlayer();
        // On completion the progress chain is removed and the display is pinned to the end: the
        // current time takes the total duration text and the bar goes to its maximum. ic_pause is
        // the icon this class shows whenever playback is not running.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressRunnable);
                currentDurationText.setText(durationText.getText().toString());
                seekBar.setProgress(seekBar.getMax());
                playPauseButton.setImageResource(R.drawable.ic_pause);
                callAdapter.setPlaying(false);
                ((MainActivity) requireActivity()).showFullAd();
            }
        });
        // prepare is synchronous, so the file is read on the main thread before start. Any
        // exception from these calls shows a toast and leaves the player unstarted.
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the player is released, since progressRunnable calls
        // mediaPlayer.isPlaying and must not run against a released or null player.
        handler.removeCallbacks(progressRunnable);
        handler = null;
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses only if playing, so leaving the screen stops the sound while the player keeps its
        // position for a later resume.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.removeCallbacks(progressRunnable);
        }
    }

    private void bindViews(View view) {
        // With no name argument, the number is shown as the name.
        if (peopleName == null) peopleName = phoneNumber;
        peopleNameText = view.findViewById(R.id.text_people_name);
        peopleNameText.setText(peopleName);

        CircleImageView avatarView = view.findViewById(R.id.iv_people);
        // Photo URIs are read from the contact photo preferences keyed by phone number, as
        // ContactSelectFragment writes them. If loading fails, avatarView keeps the image the
        // layout gave it.
        final SharedPreferences photoPreferences = AppUtils.getContactPhotoPrefs(requireActivity());
        String photoPath = photoPreferences.getString(phoneNumber, null);
        if (photoPath != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), Uri.parse(photoPath));
                if (bitmap != null) {
                    avatarView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        durationText = view.findViewById(R.id.text_duration);
        // The player was prepared in onCreate, so its duration is available here.
        durationText.setText(AppUtils.formatTime(mediaPlayer.getDuration()));
        currentDurationText = view.findViewById(R.id.text_current_duration);
        seekBar = view.findViewById(R.id.seek_bar_duration);
        playPauseButton = view.findViewById(R.id.btn_play_pause);

        setupCallList(view);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_pre).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Started after setupCallList, so calls and callAdapter exist when onPostExecute fills and
        // marks them.
        new LoadCallsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        currentDurationText.setText(AppUtils.formatTime(mediaPlayer.getCurrentPosition()));

        // The icon reflects the state reached in onCreate: ic_play while playing, and ic_pause
        // otherwise, with the adapter also told that playback is off.
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            callAdapter.setPlaying(false);
        }
    }

    private void setupCallList(View view) {
        calls = new ArrayList<>();


        callAdapter = new CallPlayAdapter(getActivity(), calls);
        callAdapter.setOnItemClickListener(new CallPlayAdapter.PlayListener() {
            @Override
            public void onMoreClick(int index) {
                // Records both the number and the index before the sheet is shown; the sheet
                // reports back through this fragment's CallActionListener methods.
                PlayRecordFragment.selectedPhoneNumber = calls.get(index).getPhoneNumber();
                selectedIndex = index;
                Call call = calls.get(index);
                CallActionSheet
                        .newInstance(call.getId(), call.getColor(), PlayRecordFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), CallActionSheet.TAG);
            }

            @Override
            public void onPlayClick(int index) {
                // Tapping the row already loaded does nothing, so playback does not restart from
                // zero.
                if (callId != calls.get(index).getId()) {
                    playCall(calls.get(index));
                }
            }
        });

        RecyclerView callList = view.findViewById(R.id.rv_call);
        callList.setLayoutManager(new LinearLayoutManager(getActivity()));
        callList.setAdapter(callAdapter);
    }


    /**
     * Static, with a WeakReference, so a pending task does not keep a destroyed fragment alive;
     * each step skips its work once the fragment is gone.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Call>> {

        private WeakReference<PlayRecordFragment> fragmentRef;

        LoadCallsTask(PlayRecordFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Call> doInBackground(Void... voids) {
            return fragmentRef.get() != null ? fragmentRef.get().loadCalls() : null;
        }

        @Override
        protected void onPostExecute(List<Call> loaded) {
            // Refills the existing list in place, because callAdapter holds this same instance;
            // updateSelection then marks the playing call and notifies.
            if (fragmentRef.get() != null && loaded != null) {
                fragmentRef.get().calls.clear();
                fragmentRef.get().calls.addAll(loaded);
                fragmentRef.get().updateSelection();
            }
        }
    }

    /**
     * Runs on the background thread. The list the adapter holds is refilled with the result, and
     * the adapter notified, in onPostExecute on the main thread.
     */
    private List<Call> loadCalls() {
        return callDatabase.getCallsByPhoneNumber(phoneNumber);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops updates while dragging, so the runnable does not move the thumb away from the
        // finger.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // AppUtils.progressToTime converts the bar position against the total duration, and the
        // result drives both the time text and seekTo. The chain is then posted again and keeps
        // running only if playback is on.
        handler.removeCallbacks(progressRunnable);
        int duration = mediaPlayer.getDuration();
        int currentDuration = AppUtils.progressToTime(this.seekBar.getProgress(), duration);
        currentDurationText.setText(AppUtils.formatTime(currentDuration));
        mediaPlayer.seekTo(currentDuration);
        handler.post(progressRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                popBackStack();
                break;
            case R.id.btn_next:
                playNext();
                break;
            case R.id.btn_pre:
                playPrevious();
                break;
            case R.id.btn_play_pause:
                // Each branch sets the icon before changing state; setPlaying afterwards reads the
                // player's actual state.
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressRunnable);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    mediaPlayer.start();
                    handler.post(progressRunnable);
                }
                callAdapter.setPlaying(mediaPlayer.isPlaying());
                break;
            default:
                break;
        }
    }


    private void playCall(Call call) {
        try {
            // Marks a new call as played. With ids ";" and id 7, the stored value becomes ";7;",
            // and then ";3;7;" for id 3. The contains check on ";7;" keeps an id from being added
            // twice and cannot match inside ";77;".
            if (call.isNew) {
                // Played record ids are kept as ";id;id;...;"
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String ids = sharedPreferences.getString("played_record_ids", ";");
                if (!ids.contains(";" + call.getId() + ";")) {
                    sharedPreferences.edit().putString("played_record_ids", ";" + call.getId() + ids).apply();
                }
            }
            if (TextUtils.isEmpty(call.getPeopleName()))
                peopleNameText.setText(call.getPhoneNumber());
            else
                peopleNameText.setText(call.getPeopleName());
            // reset returns the player to idle, so a new data source can be set whatever the
            // previous one was doing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(call.getFilePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressRunnable);
            // callId changes only after start succeeds; if prepare throws, the previous id stays
            // and only the adapter's playing flag is cleared.
            callId = call.getId();
            durationText.setText(AppUtils.formatTime(mediaPlayer.getDuration()));
            playPauseButton.setImageResource(R.drawable.ic_play);
            // Only rows carrying the new id end up selected.
            for (Call mCall : calls) {
                mCall.isSelected = mCall.getId() == callId;
            }
            callAdapter.setPlaying(true);
        } catch (Exception e) {
            e.printStackTrace();
            callAdapter.setPlaying(false);
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }


    private void playNext() {
        // The loop stops at size - 1 so that i + 1 stays in range. For size 3 with the current
        // call at index 2, only indexes 0 and 1 are checked, so nothing plays; the same happens if
        // the current id is not in the list.
        int size = calls.size();
        for (int i = 0; i < size - 1; i++) {
            if (calls.get(i).getId() == callId) {
                playCall(calls.get(i + 1));
                break;
            }
        }

    }

    /**
     * Called once the list loads, to mark the call given in the arguments.
     */
    private void updateSelection() {
        for (Call call : calls) {
            call.isSelected = call.getId() == callId;
        }
        callAdapter.notifyDataSetChanged();
    }

    /**
     * Starts at 1 so that i - 1 is valid; on the first entry nothing happens.
     */
    private void playPrevious() {
        int size = calls.size();
        for (int i = 1; i < size; i++) {
            if (calls.get(i).getId() == callId) {
                playCall(calls.get(i - 1));
                break;
            }
        }
    }

    @Override
    public void onEdit(Call call) {
        showEditNoteDialog(call);
    }

    @Override
    public void onDelete(Call call) {
        // The loaded recording cannot be deleted; other calls go through a confirmation dialog
        // first.
        if (call.getId() == callId) {
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_playing), Toast.LENGTH_SHORT);
        } else {
            confirmDelete(call);
        }
    }

    @Override
    public void onCut(Call call) {
        // Playback is paused before the editor opens. The editor is added over main_layout and put
        // on the back stack, so back returns here.
        pendingCall = call;
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            mediaPlayer.pause();
            handler.removeCallbacks(progressRunnable);
            callAdapter.setPlaying(false);
        }

        RingdroidEditorFragment editorFragment = RingdroidEditorFragment.newInstance(call.getFilePath(), this);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout, editorFragment)
                .addToBackStack(null)
                .commit();

    }

    private void showEditNoteDialog(final Call call) {
        View editView = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText noteEdit = editView.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getNote())) {
            noteEdit.setText(call.getNote());
            noteEdit.setSelection(call.getNote().length());
        }

        // The saved note is written back at selectedIndex, the row whose sheet was opened. If the
        // update changes no rows, only a toast is shown and the list is not redrawn.
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(editView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = noteEdit.getText().toString().trim();
                        call.setNote(note);
                        int rows = callDatabase.updateCall(call);
                        if (rows > 0) {
                            calls.set(selectedIndex, call);
                            callAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // When a window is present, the keyboard opens together with the dialog and the custom
        // animation is applied.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();

    }

    @Override
    public void onRename(Call call) {
        showRenameDialog();
    }

    private void confirmDelete(final Call call) {
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCall(call);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    private void showRenameDialog() {
        // The call to rename is taken from calls at selectedIndex.
        final Call call = calls.get(selectedIndex);
        View dialogView = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText nameEdit = dialogView.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getPeopleName())) {
            nameEdit.setText(call.getPeopleName());
            nameEdit.selectAll();
        }

        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        call.setPeopleName(name);
                        int rows = callDatabase.updateCall(call);
                        if (rows > 0) {
                            calls.set(selectedIndex, call);
                            callAdapter.notifyItemChanged(selectedIndex);
                            // If the renamed call is the one marked as playing, the header name
                            // changes too.
                            if (call.isSelected)
                                peopleNameText.setText(call.getPeopleName());
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void deleteCall(Call call) {
        // The database row goes first, and the file and its played id are removed only after the
        // row is gone; for example ";3;7;9;" with id 7 becomes ";3;9;". If the file is missing or
        // cannot be deleted, the id stays and no success toast appears, but the row still leaves
        // the list.
        int rows = callDatabase.deleteCall(call);
        if (rows > 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String ids = sharedPreferences.getString("played_record_ids", ";");
            File file = new File(call.getFilePath());
            if (file.exists() && file.delete()) {
                ids = ids.replace(";" + call.getId() + ";", ";");
                sharedPreferences.edit().putString("played_record_ids", ids).apply();
                ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            }
            calls.remove(selectedIndex);
            callAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCutSuccess(String path) {
        Logger.log("onCutSuccess");
        // The duration is read from the new file's metadata; parseInt throws if that key yields no
        // number.
        Uri uri = Uri.parse(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getActivity(), uri);
        int duration = Integer.parseInt(mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The new record copies number, name and type from pendingCall and takes the current time
        // and the day in yyyyMMdd form. It is then stored, and its id is the row id insertCall
        // returns, cast to int.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Call newCall = new Call(pendingCall.getPhoneNumber(),
                pendingCall.getPeopleName(),
                pendingCall.getType(),
                System.currentTimeMillis(),
                "",
                false,
                path,
                duration,
                df.format(new Date()));
        newCall.setId((int) callDatabase.insertCall(newCall));
        newCall.isNew = true;
        // Added at index 0 and flagged new, so it appears first and is treated as new until
        // playCall records its id in played_record_ids.
        calls.add(0, newCall);
        callAdapter.notifyDataSetChanged();

    }

    /**
     * No work is done when the cut is cancelled or a favourite is toggled.
     */
    @Override
    public void onCutCancel() {
    }

    @Override
    public void onFavoriteToggled() {
    }
}
