/*
 * Shows recorded calls as RecyclerView rows and tracks which calls the user has selected. Each
 * Call carries an isSelected flag that toggleSelection keeps in step with the selectedCalls list.
 * A tap animates the avatar flip through bindSelection, while a full rebind sets the same faces
 * without animation. Rows show a new badge from the isNew flag and a played-id string kept in
 * SharedPreferences, which resetPlayedRecords rewrites. Taps reach the screen through the
 * CallListener, and no click changes the selection until a listener is set.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.helper.FlipAnimator;
import com.calvetix.callrecorder.model.Call;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.CallViewHolder> {
    private Context context;
    private List<Call> calls;
    /**
     * Holds the same Call objects whose isSelected flag toggleSelection sets to true.
     * getSelectedCalls hands out this list itself, so callers see later changes.
     */
    private List<Call> selectedCalls;
    private CallListener listener;
    /**
     * Default app preferences, read on every bind for the played-id string.
     */
    private SharedPreferences prefs;

    public class CallViewHolder extends RecyclerView.ViewHolder {
        TextView peopleName;
        TextView phoneNumber;
        TextView note;
        TextView callAt;
        TextView duration;
        TextView newBadge;
        ImageView typeIcon;
        ImageView peopleIcon;
        CircleImageView avatar;
        View itemLayout;
        View moreButton;
        RelativeLayout iconContainer;
        RelativeLayout iconFront;
        RelativeLayout iconBack;

        public CallViewHolder(View itemView) {
            super(itemView);
            peopleName = itemView.findViewById(R.id.text_people_name);
            phoneNumber = itemView.findViewById(R.id.text_phone_number);
            callAt = itemView.findViewById(R.id.text_call_at);
            duration = itemView.findViewById(R.id.text_duration);
            note = itemView.findViewById(R.id.text_note);
            typeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            avatar = itemView.findViewById(R.id.ic_profile);
            peopleIcon = itemView.findViewById(R.id.ic_people);
            iconFront = itemView.findViewById(R.id.icon_front);
            iconBack = itemView.findViewById(R.id.icon_back);
            iconContainer = itemView.findViewById(R.id.icon_container);
            newBadge = itemView.findViewById(R.id.text_new);
        }
    }

    public CallAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        selectedCalls = new ArrayList<>();
        prefs = AppUtils.getPreferences(context);
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_call, parent, false);
        return new CallViewHolder(itemView);
    }

    /**
     * Animated counterpart of the selection block in onBindViewHolder. The face to be revealed is
     * set upright, visible and opaque before FlipAnimator.flip gets both faces and the direction
     * flag. The more button is hidden while the call is selected.
     */
    private void bindSelection(CallViewHolder holder, int position) {
        Call call = calls.get(position);
        if (call.isSelected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, true);

            holder.moreButton.setVisibility(View.GONE);
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, false);

            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the call's flag and adds or removes the same object in selectedCalls, then redraws
     * only this holder rather than going through a notify call.
     */
    private void toggleSelection(CallViewHolder holder, int position) {
        Call call = calls.get(position);
        if (call.isSelected) {
            call.isSelected = false;
            selectedCalls.remove(call);
        } else {
            call.isSelected = true;
            selectedCalls.add(call);
        }
        bindSelection(holder, position);
    }

    /**
     * Clears the list and every flag without notifying itself. Rows already bound keep showing
     * their old state until they are bound again.
     */
    public void clearSelection() {
        selectedCalls.clear();
        for (int i = 0; i < calls.size(); ++i) {
            calls.get(i).isSelected = false;
        }
    }

    public List<Call> getSelectedCalls() {
        return selectedCalls;
    }

    public int getSelectedCount() {
        return selectedCalls.size();
    }

    /**
     * Drops from the played history the id of each call whose isNew is false, keeping the ids of
     * new calls, then rebinds all rows so the badges follow.
     */
    public void resetPlayedRecords() {
        // Played ids are stored as ";id1;id2;...;"
        String history = prefs.getString("played_record_ids", ";");
        for (int i = 0; i < calls.size(); ++i) {
            Call call = calls.get(i);
            if(!call.isNew) {
                String callId = ";" + call.getId() + ";";
                // Replacing the delimited id with a single delimiter keeps the string well formed:
                // ';5;7;9;' without id 7 becomes ';5;9;'. Every occurrence is replaced.
                history = history.replace(callId, ";");
            }
        }
        prefs.edit().putString("played_record_ids", history).apply();

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        // Formats the call time as a 24-hour clock, e.g. 14:05; Date reads getCallAt as
        // milliseconds since the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Call call = calls.get(position);

        String history = prefs.getString("played_record_ids", ";");
        // Both delimiters are part of the match, so id 7 is not found inside ';17;'. The badge
        // shows only for a new call whose id is not yet in the played history.
        String callId = ";" + call.getId() + ";";
        if(!history.contains(callId) &&  call.isNew)
            holder.newBadge.setVisibility(View.VISIBLE);
        else
            holder.newBadge.setVisibility(View.GONE);

        // The contact photo URI is looked up by phone number. Any exception while loading the
        // bitmap falls back to the tinted placeholder with the people icon, the same as when no
        // URI is stored.
        String imageUri = AppUtils.getContactPhotoPrefs(context).getString(call.getPhoneNumber(), null);
        if(imageUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imageUri));
                holder.avatar.setImageBitmap(bitmap);
                holder.avatar.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                holder.avatar.setColorFilter(call.getColor());
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.avatar.setColorFilter(call.getColor());
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // Falls back to the phone number when the name is null or empty.
        if (TextUtils.isEmpty(call.getPeopleName()))
            holder.peopleName.setText(call.getPhoneNumber());
        else
            holder.peopleName.setText(call.getPeopleName());
        holder.phoneNumber.setText(call.getPhoneNumber());
        holder.callAt.setText(sdf.format(new Date(call.getCallAt())));
        holder.duration.setText("(" + AppUtils.formatDuration(call.getFileDuration()) + ")");

        if (TextUtils.isEmpty(call.getNote()))
            holder.note.setVisibility(View.GONE);
        else {
            holder.note.setText(call.getNote());
            holder.note.setVisibility(View.VISIBLE);
        }

        // Only incoming calls get the incoming icon. Every other value shows outgoing.
        if (call.getType() == Call.INCOMING_CALL)
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        else
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);

        // Sets the selection face directly without animation, because binding also runs for
        // recycled holders. Rotation is cleared so the shown face is not left turned on its Y
        // axis.
        if (call.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        // Listeners are rebuilt on every bind and capture the position of this bind.
        setClickListeners(holder, position);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Clears any Y rotation, writing only when it is non-zero.
     */
    private void resetRotation(View view) {
        if(view.getRotationY() != 0) view.setRotationY(0);
    }

    private void setClickListeners(CallViewHolder holder, int position) {
        // Tapping the avatar always toggles selection, but only once a listener is set.
        holder.iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onSelectionToggle(position);
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // While anything is selected, a row tap adds or removes this row and is
                    // reported as onItemLongClick, the same path a long press takes. Otherwise the
                    // tap goes to onItemClick.
                    if (getSelectedCount() > 0) {
                        toggleSelection(holder, position);
                        listener.onItemLongClick(position);
                    } else
                        listener.onItemClick(position);
                }
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press. Without a listener, false lets the event
                // pass on and nothing is toggled.
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onItemLongClick(position);
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
                return false;
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
    }

    public void setOnItemClickListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given calls into the adapter's own list, so the list object handed out by
     * getSelectedCalls stays the same. The isSelected flags on the calls are not changed here.
     */
    public void setSelectedCalls(List<Call> selectedCalls) {
        this.selectedCalls.clear();
        this.selectedCalls.addAll(selectedCalls);
    }

    public interface CallListener {
        void onItemClick(int position);
        void onMoreClick(int position);
        void onSelectionToggle(int position);
        void onItemLongClick(int position);
    }
}
