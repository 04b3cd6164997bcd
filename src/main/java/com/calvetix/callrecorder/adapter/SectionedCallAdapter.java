/*
 * Wraps a CallAdapter and inserts titled header rows between its call rows, translating between
 * positions in the combined list and positions in the call list. setSections sorts the headers by
 * the call position they precede and stores each under its own position in the combined list. The
 * mapping methods, view types and ids all read that map. Call rows are created and bound by the
 * wrapped adapter, with its view types shifted up by one so type 0 is free for headers. Changes to
 * the wrapped adapter are forwarded through a data observer registered in the constructor.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.model.Section;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int SECTION_VIEW_TYPE = 0;
    /**
     * When false, getItemCount reports 0, so headers never show without calls.
     */
    private boolean hasItems = true;

    /**
     * Keyed by combined-list position. Iteration follows ascending keys, which match ascending
     * firstPosition after setSections.
     */
    private SparseArray<Section> sections = new SparseArray<>();
    private CallAdapter callAdapter;
    private Context context;

    public SectionedCallAdapter(Context context, CallAdapter callAdapter) {
        this.context = context;
        this.callAdapter = callAdapter;

        // Forward changes of the wrapped adapter to this one
        callAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // hasItems is refreshed before each forwarded call. Inserts and removals move
                // the headers, so they refresh every row; changed positions are passed on as they are.
                hasItems = callAdapter.getItemCount() > 0;
                SectionedCallAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = callAdapter.getItemCount() > 0;
                SectionedCallAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == SECTION_VIEW_TYPE) {
            final View section = LayoutInflater.from(context).inflate(R.layout.section, parent, false);
            return new SectionViewHolder(section);
        }

        // Undoes the +1 shift applied in getItemViewType.
        return callAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    public boolean isSectionPosition(int position) {
        return sections.get(position) != null;
    }

    /**
     * Counts the headers placed at or before the call position and adds them. With headers before
     * calls 0 and 3, call 3 maps to 3 + 2 = 5.
     */
    public int toSectionedPosition(int adapterPosition) {
        int alreadySectionedCount = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.firstPosition > adapterPosition)
                break;

            ++alreadySectionedCount;
        }

        return adapterPosition + alreadySectionedCount;
    }

    /**
     * Headers have no call position. Otherwise each header at or before the position is
     * subtracted: with headers at 0 and 4, position 5 maps to 5 - 2 = 3.
     */
    public int toAdapterPosition(int sectionedPosition) {
        if(isSectionPosition(sectionedPosition)) return RecyclerView.NO_POSITION;

        int alreadySectionedCount = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.sectionedPosition > sectionedPosition)
                break;

            --alreadySectionedCount;
        }

        return sectionedPosition + alreadySectionedCount;
    }

    public void setSections(Section[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section2) {
                return (section.firstPosition == section2.firstPosition) ? 0 :
                        ((section.firstPosition < section2.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            // Each header sits after all earlier headers, so firstPositions 0 and 3 give combined
            // positions 0 and 4. Keys therefore arrive in ascending order, which suits append.
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Other positions are bound by the call adapter at the mapped call position. The cast
        // relies on call rows getting the call adapter's type plus one, never the header type 0.
        if(isSectionPosition(position))
            ((SectionViewHolder) holder).titleText.setText(sections.get(position).title);
        else
            callAdapter.onBindViewHolder((CallAdapter.CallViewHolder) holder, toAdapterPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionPosition(position)
                ? SECTION_VIEW_TYPE : callAdapter.getItemViewType(toAdapterPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by index, so the first header gets
        // MAX_VALUE and the second MAX_VALUE - 1. Call rows keep the wrapped adapter's ids.
        return isSectionPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : callAdapter.getItemId(toAdapterPosition(position));
    }

    @Override
    public int getItemCount() {
        // Calls plus headers, e.g. 10 calls and 2 headers give 12 rows.
        return this.hasItems ? (callAdapter.getItemCount() + sections.size()) : 0;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public SectionViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.section_text);
        }
    }

}
