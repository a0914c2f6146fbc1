/*
 * A spacer row with no content. Its holder keeps no views, and binding does nothing beyond the
 * superclass call, so its whole appearance comes from R.layout.row_instant_book_spacer.
 */
package com.beldavex.mobile.instantbook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.beldavex.mobile.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class EndOfResultsItem extends AbstractItem<EndOfResultsItem,
        EndOfResultsItem.SpacerViewHolder> {

    private final Context context;
    private long date;

    public EndOfResultsItem(Context context, long date) {
        this.context = context;
        this.date = date;
    }

    @Override
    public SpacerViewHolder getViewHolder(View v) {
        return new SpacerViewHolder(v);
    }

    @Override
    public void bindView(SpacerViewHolder holder, List<Object> payloads) {
        // Nothing is bound here, since the spacer holder has no child views to fill.
        super.bindView(holder, payloads);
    }

    @Override
    public int getType() {
        // This id and the layout below identify the row, and the layout alone decides how it
        // looks.
        return R.id.instant_book_spacer_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_instant_book_spacer;
    }

    protected static class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
