/*
 * List row for a single category with a checkbox, its name and a match count. The item remembers
 * the checkbox it was last bound to, so that selection changes made through withSetSelected also
 * tick or untick the visible checkbox.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Category;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CategoryCountItem extends BaseCountItem {
    
    private final Context context;
    private CategorySelectFragment.CategoryItem item;

    /**
     * Last checkbox bound to this item; because row views are recycled, its tag is what tells
     * whether it still belongs to this item.
     */
    private CheckBox checkBox;

    /**
     * Selection goes through applySelection so the bound checkbox follows the selection state.
     */
    @Override
    public BaseCountItem withSetSelected(boolean selected) {
        return applySelection(selected);
    }

    public CategoryCountItem(Context context, CategorySelectFragment.CategoryItem item) {
        this.context = context;
        this.item = item;
    }
    
    @Override
    public int getType() {
        return R.id.category_count_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_category_count_item;
    }

    @Override
    public void bindView(BaseCountItem.ItemViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        holder.item = this;

        checkBox = holder.checkBox;
        // Tagging the checkbox with this item lets applySelection detect when the view has since
        // been rebound to another item.
        checkBox.setTag(this);
        holder.checkBox.setChecked(isSelected());

        String catName = item.category.getName();
        // Names containing " - " are split on whitespace-dash-whitespace; for example "Hair -
        // Color - Long" gives prefix "Hair" and name "Color - Long".
        if (catName.contains(" - ")) {
            List<String> parts = new LinkedList<String>(Arrays.asList(TextUtils.split(catName, "\\s-\\s")));
            holder.prefix.setText(parts.remove(0));
            holder.name.setText(TextUtils.join(" - ", parts));
            holder.prefix.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(catName);
            holder.prefix.setVisibility(View.GONE);
        }
        // Counts above 500 are capped in the display: 742 shows "500+", while 500 shows "500".
        holder.count.setText(item.count > 500 ? "500+" : ("" + item.count));
    }

    public BaseCountItem applySelection(boolean selected) {
        // The checkbox is changed only if it is still tagged with this item, so a recycled view
        // now showing another category keeps that category's state.
        if (checkBox != null && checkBox.getTag() == this) {
            checkBox.setChecked(selected);
        }
        return (BaseCountItem) super.withSetSelected(selected);
    }

    public Category getCategory() {
        return item.category;
    }
}
