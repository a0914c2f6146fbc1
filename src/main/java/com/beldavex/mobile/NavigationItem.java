package com.beldavex.mobile;

/**
 * One row of the navigation drawer. The id is the one openTab switches on, not the list position.
 */
public class NavigationItem {

    private final int id;
    private final String title;
    private final int icon;

    public NavigationItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
