/*
 * Expandable header row for a group of categories, showing its name, an icon and a "selected"
 * count. While bound it holds onto its expand icon and count view, so that expansion toggles
 * animate the arrow and count updates appear at once. unbindView drops those references. Values
 * set while unbound are kept in fields and applied by the next bindView.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.mikepenz.fastadapter.commons.items.AbstractExpandableItem;

import java.util.List;

public class GroupCountItem extends BaseCountItem {

    private final Context context;
    private CategorySelectFragment.GroupItem item;

    /**
     * Valid only while this item is bound; unbindView clears them.
     */
    private ImageView expandIcon;
    private TextView countView;

    /**
     * Stored so that a count set while the row is off screen is still shown when it is next bound.
     */
    private int selectedCount;

    public GroupCountItem(Context context, CategorySelectFragment.GroupItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public int getType() {
        return R.id.group_count_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_group_count_item;
    }

    @Override
    public void bindView(BaseCountItem.ItemViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        expandIcon = holder.expandIcon;
        countView = holder.count;

        // The icon is rotated to reflect expansion state when bound; later toggles animate the rotation.
        holder.expandIcon.setImageResource(R.drawable.ic_filter_reveal);
        // Binding sets the rotation directly to 180° or 0° with no animation; only withIsExpanded
        // animates.
        holder.expandIcon.setRotation(isExpanded() ? 180f : 0f);
        holder.name.setText(item.group.getName());

        // A count of zero hides the view rather than showing zero.
        if (selectedCount == 0) {
            holder.count.setVisibility(View.GONE);
        } else {
            holder.count.setText(context.getString(R.string.selected_, selectedCount));
            holder.count.setVisibility(View.VISIBLE);
        }

        // A subgroup uses its parent's index, so it shows the parent's icon; for example, parent
        // index 3 gives group_3_white.
        int iconId = iconForGroup(item.parent != null ? item.parent.getIndex() : item.group.getIndex());
        // Zero means the index was outside 0–14; the image view is then left as it was.
        if (iconId != 0) {
            holder.icon.setImageResource(iconId);
        }
    }

    @Override
    public void unbindView(BaseCountItem.ItemViewHolder holder) {
        super.unbindView(holder);
        // References are cleared only if they belong to the holder being unbound.
        if (expandIcon == holder.expandIcon) {
            expandIcon = null;
        }
        if (countView == holder.count) {
            countView = null;
        }
    }

    @Override
    public AbstractExpandableItem<BaseCountItem, BaseCountItem.ItemViewHolder, BaseCountItem> withIsExpanded(boolean expand) {
        // Animates only when bound; otherwise the next bindView applies the new rotation directly.
        if (expandIcon != null) {
            ViewCompat.animate(expandIcon)
                    .rotation(expand ? 180f : 0f)
                    .start();
        }
        return super.withIsExpanded(expand);
    }

    /**
     * Updates the visible view at once when bound and always stores the value for later binds.
     */
    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        if (countView != null) {
            if (selectedCount == 0) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setText(context.getString(R.string.selected_, selectedCount));
                countView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps indexes 0–14 to their drawables and returns 0 for any other index.
     */
    private static int iconForGroup(int group) {
        int result = 0;
        switch (group) {
            case 0:
                result = R.drawable.group_0_white;
                break;
            case 1:
                result = R.drawable.group_1_white;
                break;
            case 2:
                result = R.drawable.group_2_white;
                break;
            case 3:
                result = R.drawable.group_3_white;
                break;
            case 4:
                result = R.drawable.group_4_white;
                break;
            case 5:
                result = R.drawable.group_5_white;
                break;
            case 6:
                result = R.drawable.group_6_white;
                break;
            case 7:
                result = R.drawable.group_7_white;
                break;
            case 8:
                result = R.drawable.group_8_white;
                break;
            case 9:
                result = R.drawable.group_9_white;
                break;
            case 10:
                result = R.drawable.group_10_white;
                break;
            case 11:
                result = R.drawable.group_11_white;
                break;
            case 12:
                result = R.drawable.group_12_white;
                break;
            case 13:
                result = R.drawable.group_13_white;
                break;
            case 14:
                result = R.drawable.group_14_white;
                break;
        }

        return result;
    }
}
