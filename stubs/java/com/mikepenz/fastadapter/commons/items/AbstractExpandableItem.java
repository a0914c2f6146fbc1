// Stand-in for FastAdapter commons' AbstractExpandableItem (not served; written against FastAdapter 2.6.3).
package com.mikepenz.fastadapter.commons.items;

import android.support.v7.widget.RecyclerView;

import com.mikepenz.fastadapter.IClickable;
import com.mikepenz.fastadapter.IExpandable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISubItem;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * An item with sub items; FastAdapter shows the sub items below it while it is expanded and
 * toggles that on a click.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractExpandableItem<Parent extends IItem & IExpandable & ISubItem & IClickable,
        VH extends RecyclerView.ViewHolder, SubItem extends IItem & ISubItem>
        extends AbstractItem<Parent, VH>
        implements IExpandable<AbstractExpandableItem<Parent, VH, SubItem>, SubItem>,
        ISubItem<AbstractExpandableItem<Parent, VH, SubItem>, Parent> {

    private List<SubItem> subItems;
    private Parent parent;
    private boolean expanded;

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public AbstractExpandableItem<Parent, VH, SubItem> withIsExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    @Override
    public List<SubItem> getSubItems() {
        return subItems;
    }

    @Override
    public AbstractExpandableItem<Parent, VH, SubItem> withSubItems(List<SubItem> subItems) {
        this.subItems = subItems;
        for (SubItem subItem : subItems) {
            subItem.withParent(this);
        }
        return this;
    }

    @Override
    public boolean isAutoExpanding() {
        return true;
    }

    @Override
    public Parent getParent() {
        return parent;
    }

    @Override
    public AbstractExpandableItem<Parent, VH, SubItem> withParent(Parent parent) {
        this.parent = parent;
        return this;
    }
}
