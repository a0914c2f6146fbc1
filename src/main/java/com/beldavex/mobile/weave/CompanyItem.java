/*
 * Wraps one Salon as a FastAdapter list row that shows the salon's name and a checkbox mirroring
 * the item's selected state. FastAdapter gets a CompanyViewHolder for the row_top_company_item
 * layout through getViewHolder, then fills it through bindView, which hands off to bind.
 */
package com.beldavex.mobile.weave;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class CompanyItem extends AbstractItem {
    /**
     * Holds the checkbox of the holder this item was last bound to, and is replaced on each bind.
     */
    private CheckBox checkBox;
    public Salon salon;

    public CompanyItem(Salon salon) {
        this.salon = salon;
    }

    public Salon getSalon() {
        return salon;
    }

    protected static class CompanyViewHolder extends RecyclerView.ViewHolder {

        public CompanyItem item;
        public TextView nameView;
        public CheckBox checkBox;

        public CompanyViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
            checkBox = view.findViewById(R.id.checkbox);
        }

    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createViewHolder(view);
    }

    public CompanyViewHolder createViewHolder(View view) {
        return new CompanyViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        bind((CompanyViewHolder) holder, payloads);
    }

    public void bind(CompanyViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);

        viewHolder.nameView.setText(salon.getName());

        // Links the holder and its checkbox back to this item, so code that holds either view can
        // reach the bound salon.
        viewHolder.item = this;
        checkBox = viewHolder.checkBox;
        checkBox.setTag(this);
        // The checkbox only reflects the adapter's selection flag, so a row shows a new selection
        // once it is bound again.
        viewHolder.checkBox.setChecked(isSelected());
    }

    @Override
    public int getType() {
        return R.id.top_company_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_top_company_item;
    }
}
