/*
 * Builds a tree of category groups from JSON. Each group refers to shared Category objects through
 * an id-to-category map supplied by the caller. The constructor recurses into "groups", passing
 * itself as parent and the same map down. It sorts both the categories and the subgroups of every
 * node by name. Lists stay null when the JSON has no entries, so callers should use hasCategories
 * and hasSubgroups before iterating. containsCategory searches a node and then all its
 * descendants.
 */
package com.beldavex.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups categories and nested category groups.
 */
public class CategoryGroup {

    private int id;
    private String name;
    private String description;
    private String defaultImage;
    private String bannerImage;
    protected List<Category> categories;
    private CategoryGroup parent;
    private List<CategoryGroup> subgroups;
    private JSONObject json;
    private int index;

    /**
     * Leaves every field unset. A subclass can fill the protected categories list itself.
     */
    public CategoryGroup() {
    }

    /**
     * Runs the two-argument constructor, then records the parent. Groups built with the other
     * constructor keep a null parent.
     */
    public CategoryGroup(final JSONObject json, final CategoryGroup parent,
                         final Map<Integer, Category> categoryMap) {
        this(json, categoryMap);
        this.parent = parent;
    }

    public CategoryGroup(final JSONObject json, final Map<Integer, Category> categoryMap) {
        this.json = json;
        this.id = json.optInt("id");
        this.name = json.optString("name");
        this.description = json.optString("description");
        this.index = json.optInt("index");
        JSONObject images = json.optJSONObject("images");
        if (images != null) {
            defaultImage = images.optString("default");
            bannerImage = images.optString("banner");
        }

        JSONArray jsonCategories = json.optJSONArray("categories");
        // A missing or empty "categories" array leaves categories null instead of empty.
        int n = jsonCategories == null ? 0 : jsonCategories.length();
        if (n > 0) {
            categories = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // The array holds bare ids, and any id absent from categoryMap is dropped.
                Category cat = categoryMap.get(jsonCategories.optInt(i));
                if (cat != null) {
                    categories.add(cat);
                }
            }
            // Uses case-sensitive String.compareTo order, so uppercase sorts first: "Zebra" comes
            // before "apple".
            Collections.sort(categories, new Comparator() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    return compareCategories((Category) lhs, (Category) rhs);
                }

                public int compareCategories(final Category lhs, final Category rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }

        JSONArray jsonGroups = json.optJSONArray("groups");
        n = jsonGroups == null ? 0 : jsonGroups.length();
        if (n > 0) {
            subgroups = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                JSONObject g = jsonGroups.optJSONObject(i);
                if (g != null) {
                    // Each nested group is built recursively, with this group as its parent and
                    // the same category map.
                    subgroups.add(new CategoryGroup(g, this, categoryMap));
                }
            }
            Collections.sort(subgroups, new Comparator() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    return compareGroups((CategoryGroup) lhs, (CategoryGroup) rhs);
                }

                public int compareGroups(final CategoryGroup lhs,
                                         final CategoryGroup rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Which of the group icons (0 to 14) the group shows.
     */
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<CategoryGroup> getSubgroups() {
        return subgroups;
    }

    public boolean hasSubgroups() {
        return subgroups != null && subgroups.size() > 0;
    }

    /**
     * Searches depth-first. It checks this group's own categories first, then asks each subgroup
     * in turn, and returns on the first match.
     */
    public boolean containsCategory(int id) {
        if (categories != null) {
            for (Category c : categories) {
                if (c.getId() == id) {
                    return true;
                }
            }
        }
        if (subgroups != null) {
            for (CategoryGroup sg : subgroups) {
                if (sg.containsCategory(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCategories() {
        return categories != null && !categories.isEmpty();
    }
}
