// Stand-in for FastAdapter extensions' EndlessRecyclerOnScrollListener (not served; written against FastAdapter 2.6.3).
package com.mikepenz.fastadapter_extensions.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mikepenz.fastadapter.adapters.FooterAdapter;

/**
 * Calls onLoadMore with the next page number when the list is scrolled to within a few rows of
 * its end. Footer rows (the progress item) are not counted, and no further page is asked for
 * until the list has grown since the last one.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final FooterAdapter<?> footerAdapter;
    private int previousTotal;
    private boolean loading = true;
    private int currentPage;

    public EndlessRecyclerOnScrollListener(FooterAdapter<?> footerAdapter) {
        this.footerAdapter = footerAdapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int total = layoutManager.getItemCount() - footerAdapter.getAdapterItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= total) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
