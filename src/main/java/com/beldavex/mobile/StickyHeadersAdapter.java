package com.beldavex.mobile;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.Collections;
import java.util.List;

/**
 * A wrapper adapter that holds no items of its own and supplies the sticky headers for the items of
 * the adapter it wraps; subclasses say which header an item falls under and how it looks.
 */
public abstract class StickyHeadersAdapter extends AbstractAdapter implements StickyRecyclerHeadersAdapter {

    @Override
    public int getOrder() {
        // Negative type id keeps this wrapper's view type apart from the layout-id types used by
        // items.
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
        return position + getFastAdapter().getPreItemCountByOrder(getOrder());
    }
}
