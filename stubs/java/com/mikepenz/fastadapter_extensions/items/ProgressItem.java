// Stand-in for FastAdapter extensions' ProgressItem (not served; written against FastAdapter 2.6.3).
package com.mikepenz.fastadapter_extensions.items;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mikepenz.fastadapter.items.AbstractItem;

/** A row with a spinning progress bar, shown while the next page loads. */
public class ProgressItem extends AbstractItem<ProgressItem, ProgressItem.ViewHolder> {
    private static final int TYPE = View.generateViewId();

    @Override
    public int getType() {
        return TYPE;
    }

    /** The row is built in code, so no layout resource is used. */
    @Override
    public int getLayoutRes() {
        return 0;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        row.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return row;
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
