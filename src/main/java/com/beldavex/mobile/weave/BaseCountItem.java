/*
 * Abstract base for the expandable list items that show a category or group row with a checkbox,
 * expand icon, icon, name, prefix and count. Subclasses supply the layout and view type and do the
 * binding. They share this view holder, which looks up each child view once when it is created.
 */
package com.beldavex.mobile.weave;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.mikepenz.fastadapter.commons.items.AbstractExpandableItem;

public abstract class BaseCountItem extends AbstractExpandableItem<BaseCountItem, BaseCountItem.ItemViewHolder, BaseCountItem> {
    @Override
    public ItemViewHolder getViewHolder(View v) {
        return createViewHolder(v);
    }

    /**
     * getViewHolder always routes through this method, so a subclass can override it to supply a
     * different holder without touching the adapter hook.
     */
    public ItemViewHolder createViewHolder(View v) {
        return new ItemViewHolder(v);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView expandIcon;
        public ImageView icon;
        public TextView name;
        public TextView prefix;
        public TextView count;

        /**
         * Back-reference to the item bound to this holder; CategoryCountItem sets it in bindView,
         * and it is not cleared on unbind.
         */
        public BaseCountItem item;

        public ItemViewHolder(View view) {
            super(view);
            this.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            this.expandIcon = (ImageView)view.findViewById(R.id.expand);
            this.icon = (ImageView)view.findViewById(R.id.icon);
            this.name = (TextView)view.findViewById(R.id.name);
            this.prefix = (TextView)view.findViewById(R.id.prefix);
            this.count = (TextView)view.findViewById(R.id.count);
        }
    }

}
