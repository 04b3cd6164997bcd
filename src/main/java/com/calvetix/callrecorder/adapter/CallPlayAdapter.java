/*
 * Shows calls as a numbered play queue in a RecyclerView. The call marked by its isSelected flag
 * shows a WaveBar in place of its number. The bar follows the adapter-wide playing flag, which
 * setPlaying stores before rebinding every row. The new badge follows the same rule as in the call
 * list: the call is new and its id is not in the played-id string in SharedPreferences. Taps on a
 * row or its more button are reported by position through PlayListener.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.view.WaveBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallPlayAdapter extends RecyclerView.Adapter<CallPlayAdapter.PlayViewHolder> {
    private Context context;
    private List<Call> calls;
    private PlayListener listener;
    /**
     * Starts true, so a selected row shows the wave bar playing until setPlaying(false) is called.
     */
    private boolean playing = true;
    private SharedPreferences prefs;

    public CallPlayAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        prefs = AppUtils.getPreferences(context);
    }

    @Override
    public PlayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_call_play, parent, false);
        return new PlayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PlayViewHolder holder, int position) {
        // Numbers are 1-based, so the first row reads 1.
        holder.position.setText(String.valueOf(position + 1));

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Call call = calls.get(position);

        // The id is wrapped in ';' on both sides, so id 7 does not match inside ';17;' in the
        // stored history.
        String history = prefs.getString("played_record_ids", ";");
        String callId = ";" + call.getId() + ";";
        if(!history.contains(callId) &&  call.isNew)
            holder.newBadge.setVisibility(View.VISIBLE);
        else
            holder.newBadge.setVisibility(View.GONE);

        // Unselected rows stop the wave bar as well as hide it, because a recycled holder may
        // still carry a bar that is playing.
        if (call.isSelected) {
            holder.position.setVisibility(View.GONE);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.waveBar.setPlaying(playing);
        } else {
            holder.position.setVisibility(View.VISIBLE);
            holder.waveBar.setVisibility(View.GONE);
            holder.waveBar.setPlaying(false);
        }

        if (TextUtils.isEmpty(call.getPeopleName()))
            holder.peopleName.setText(call.getPhoneNumber());
        else
            holder.peopleName.setText(call.getPeopleName());
        holder.phoneNumber.setText(call.getPhoneNumber());
        // Shows 24-hour time, e.g. 09:30, from getCallAt read as epoch milliseconds. The duration
        // that follows is wrapped in parentheses.
        holder.callAt.setText(sdf.format(new Date(call.getCallAt())));
        holder.duration.setText("(" + AppUtils.formatDuration(call.getFileDuration()) + ")");

        if (TextUtils.isEmpty(call.getNote()))
            holder.note.setVisibility(View.GONE);
        else {
            holder.note.setText(call.getNote());
            holder.note.setVisibility(View.VISIBLE);
        }

        // Only incoming calls get the incoming icon. Any other value shows the outgoing icon.
        if (call.getType() == Call.INCOMING_CALL)
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        else
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);

        setClickListeners(holder, position);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * The flag is read only while binding, so every row is rebound after storing it.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    /**
     * Both listeners capture the position of this bind and do nothing until a PlayListener is set.
     */
    private void setClickListeners(PlayViewHolder holder, int position) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayClick(position);
                }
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

    public void setOnItemClickListener(PlayListener listener) {
        this.listener = listener;
    }

    public class PlayViewHolder extends RecyclerView.ViewHolder {
        TextView peopleName;
        TextView phoneNumber;
        TextView note;
        TextView callAt;
        TextView duration;
        TextView position;
        TextView newBadge;
        ImageView typeIcon;
        WaveBar waveBar;
        View itemLayout;
        View moreButton;

        public PlayViewHolder(View itemView) {
            super(itemView);
            peopleName = itemView.findViewById(R.id.text_people_name);
            phoneNumber = itemView.findViewById(R.id.text_phone_number);
            callAt = itemView.findViewById(R.id.text_call_at);
            duration = itemView.findViewById(R.id.text_duration);
            note = itemView.findViewById(R.id.text_note);
            typeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            position = itemView.findViewById(R.id.text_position);
            waveBar = itemView.findViewById(R.id.ic_selected);
            newBadge = itemView.findViewById(R.id.text_new);
        }
    }

    public interface PlayListener {
        void onPlayClick(int position);
        void onMoreClick(int position);
    }
}
