package com.beldavex.mobile.model;

import java.util.List;

/**
 * Helper subclass for displaying a set of top categories.
 */
public class TopCategories extends CategoryGroup {

    /**
     * Adopts the given list as is, with no sorting and no null check.
     */
    public TopCategories(final List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public String getName() {
        return "Your Top Categories";
    }

    @Override
    public int getId() {
        // Fixed id 0 for this synthetic group.
        return 0;
    }
}
