/*
 * Supplies sticky section headers for the favourites list without adding any rows of its own. As a
 * FastAdapter AbstractAdapter it reports zero items and no positions. As a
 * StickyRecyclerHeadersAdapter it maps each row to its FavoriteServiceItem section type and binds
 * a title for it. Titles are resolved lazily per type and cached in headerTitles.
 */
package com.beldavex.mobile.service;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesHeaderAdapter extends AbstractAdapter implements StickyRecyclerHeadersAdapter {

    /**
     * Caches the title for each section type, so the switch runs only once for each type.
     */
    private final Map<Integer, String> headerTitles = new HashMap<>();

    @Override
    public long getHeaderId(int position) {
        // Every row reached through getItem must be a FavoriteServiceItem, since the cast is
        // unchecked.
        return ((FavoriteServiceItem) getItem(position)).getSectionType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_favorite_sticky_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TextView textView = (TextView) holder.itemView;
        int type = ((FavoriteServiceItem) getItem(position)).getSectionType();
        String title = headerTitles.get(type);
        if (TextUtils.isEmpty(title)) {
            switch (type) {
                case 0:
                    title = "Book your favourite service";
                    break;
                case 1:
                    title = "Rebook a past appointment";
                    break;
            }
            headerTitles.put(type, title);
        }
        textView.setText(title);
    }

    @Override
    public int getOrder() {
        // This low order places the adapter ahead of the item adapter when FastAdapter ranks its
        // attached adapters.
        return -100;
    }

    @Override
    public int getAdapterItemCount() {
        return 0;
    }

    @Override
    public IItem getAdapterItem(int position) {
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
        // Adds the count of items in adapters ordered before this one; since this adapter holds no
        // items of its own, the result is only an offset.
        return position + getFastAdapter().getPreItemCountByOrder(getOrder());
    }
}
