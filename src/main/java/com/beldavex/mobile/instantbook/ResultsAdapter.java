/*
 * Supplies sticky day headers for a results list. Each ServiceItem's header id is the start of its
 * service's day, and the header text is a label for that day that is built once a day and kept in
 * dateLabels. Rows that are not a ServiceItem share header id -1, and binding leaves their header
 * text unchanged.
 */
package com.beldavex.mobile.instantbook;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.weave.ServiceItem;
import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultsAdapter extends AbstractAdapter implements StickyRecyclerHeadersAdapter {

    /**
     * Maps a start-of-day millis value to its label, so each day's label is only built the first
     * time its header is bound on a given calendar day.
     */
    private final Map<Long, String> dateLabels = new HashMap<>();

    /** A moment on the calendar day that the labels in dateLabels were built on. */
    private long labelsDayMillis;

    // Header id is the item's day, so items on the same day share a header
    @Override
    public long getHeaderId(int position) {
        IItem item = getItem(position);
        if (item instanceof ServiceItem) {
            return ((ServiceItem)item).getService().getDateMillisStartOfDay();
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The root of the header layout must be a TextView, because binding casts holder.itemView
        // straight to TextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_instant_book_sticky_header, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView header = (TextView) holder.itemView;
        IItem item = getItem(position);
        String headerText = null;

        if (item instanceof ServiceItem) {
            long date = ((ServiceItem)item).getService().getDateMillisStartOfDay();
            if (!DateUtils.isToday(labelsDayMillis)) {
                dateLabels.clear();
                labelsDayMillis = System.currentTimeMillis();
            }
            headerText = dateLabels.get(date);
            // A missing or empty cached label is the trigger to build one.
            if (TextUtils.isEmpty(headerText)) {
                // The check is "Today" first, then "Tomorrow". Subtracting 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, which fits in an int, and finding today means the date is the
                // next day.
                if (DateUtils.isToday(date)) {
                    headerText = "Today";
                } else if (DateUtils.isToday(date - 24 * 60 * 60 * 1000)) {
                    headerText = "Tomorrow";
                } else {
                    // Other days show the abbreviated weekday, the day number and the abbreviated
                    // month in the default locale.
                    DateFormat formatter = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
                    headerText = formatter.format(date);
                }
                dateLabels.put(date, headerText);
            }

            header.setText(headerText);
        }
    }


    @Override
    public int getOrder() {
        return -100;
    }

    @Override
    public int getAdapterItemCount() {
        return 0;
    }

    @Override
    public IItem getAdapterItem(int i) {
        return null;
    }

    @Override
    public List getAdapterItems() {
        return Collections.emptyList();
    }

    @Override
    public int getAdapterPosition(IItem item) {
        return -1;
    }

    @Override
    public int getAdapterPosition(long identifier) {
        return -1;
    }

    @Override
    public int getGlobalPosition(int position) {
        return position + getFastAdapter().getPreItemCountByOrder(getOrder());
    }
}
