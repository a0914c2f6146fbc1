/*
 * Reads one filter entry from JSON, turning its text type into a numeric code and keeping its id
 * and count.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Filter {
    private final JSONObject json;
    private final int id;
    private final int count;
    private int type;
    private int price;
    private int distance;

    public Filter(JSONObject json) {
        this.json = json;
        final String t = this.json.optString("type");
        // Matching ignores case, so "Price" gives 4. The codes are category 1, group 2, total 3,
        // price 4 and distance 5. A missing, empty or unrecognised type leaves type at 0.
        if (!TextUtils.isEmpty(t)) {
            if (t.equalsIgnoreCase("category")) {
                type = 1;
            } else if (t.equalsIgnoreCase("total")) {
                type = 3;
            } else if (t.equalsIgnoreCase("group")) {
                type = 2;
            } else if (t.equalsIgnoreCase("price")) {
                type = 4;
                price = json.optInt("price");
            } else if (t.equalsIgnoreCase("distance")) {
                type = 5;
                distance = json.optInt("distance");
            }
        }
        // id and count are 0 when their keys are missing.
        id = this.json.optInt("id");
        count = this.json.optInt("count");
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}
