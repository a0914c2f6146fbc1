package com.beldavex.mobile.service;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.mikepenz.a.h;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the sticky header views for the favourites list, one header per service type.
 */
public class FavoritesHeaderAdapter extends com.mikepenz.a.a_2 implements com.h.a.b_2 {

    private final Map<Integer, String> headerTitles = new HashMap<>();

    @Override
    public long a(int position) {
        // Header id is the service type, so neighbouring rows of the same type share one header.
        return ((FavoriteServiceItem) c(position)).getType();
    }

    @Override
    public RecyclerView.w a(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_favorite_sticky_header, parent, false);
        return new RecyclerView.w(view) {
        };
    }

    @Override
    public void a(RecyclerView.w holder, int position) {
        final TextView textView = (TextView) holder.itemView;
        int type = ((FavoriteServiceItem) c(position)).getType();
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

    @Override
    public int a() {
        // Negative type id keeps this wrapper's view type apart from the layout-id types used by
        // items.
        return -100;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public h b(int position) {
        return null;
    }
}
