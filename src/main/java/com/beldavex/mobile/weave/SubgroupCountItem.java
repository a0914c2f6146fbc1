/*
 * Builds an expandable list row for a category subgroup, showing the subgroup's name and an arrow
 * rotated 90 degrees when expanded. bindView remembers the arrow view and tags it with this item,
 * so withIsExpanded animates the arrow only while that view still belongs to this item.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;

import com.beldavex.mobile.R;
import com.mikepenz.fastadapter.commons.items.AbstractExpandableItem;

import java.util.List;

public class SubgroupCountItem extends BaseCountItem {
    private final Context context;

    private ImageView imageView;
    private CategorySelectFragment.GroupItem subgroup;

    public SubgroupCountItem(Context context, CategorySelectFragment.GroupItem subgroup) {
        this.context = context;
        this.subgroup = subgroup;
    }

    @Override
    public void bindView(ItemViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        this.imageView = holder.expandIcon;
        holder.expandIcon.setTag(R.id.subgroup_count_type, this);
        // A rotation still animating from an earlier bind is cancelled before the angle is set
        // directly.
        ViewCompat.animate(holder.expandIcon).cancel();
        holder.expandIcon.setRotation(isExpanded() ? 90 : 0);
        holder.expandIcon.setImageResource(R.drawable.ic_subgroup_expand);
        holder.name.setText(subgroup.group.getName());
    }

    @Override
    public AbstractExpandableItem<BaseCountItem, ItemViewHolder, BaseCountItem> withIsExpanded(boolean expanded) {
        // Only a real change of state is animated; the superclass stores the state itself.
        if (expanded != isExpanded()) {
            if (imageView != null && imageView.getTag(R.id.subgroup_count_type) == this) {
                // Rotate the expand icon to reflect the new state.
                ViewCompat.animate(imageView).rotation(expanded ? 90 : 0).start();
            }
        }

        return super.withIsExpanded(expanded);
    }

    @Override
    public int getType() {
        // The same resource id also serves as the tag key on the arrow view.
        return R.id.subgroup_count_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_subgroup_count_item;
    }
}
