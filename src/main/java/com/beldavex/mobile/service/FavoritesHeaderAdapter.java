package com.beldavex.mobile.service;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.StickyHeadersAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the sticky header views for the favourites list, one header per service type.
 */
public class FavoritesHeaderAdapter extends StickyHeadersAdapter {

    private final Map<Integer, String> headerTitles = new HashMap<>();

    @Override
    public long getHeaderId(int position) {
        // Header id is the service type, so neighbouring rows of the same type share one header.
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
        // Titles are cached per type after first use. A type other than 0 or 1 stores null and is
        // looked up again on every bind.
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
}
