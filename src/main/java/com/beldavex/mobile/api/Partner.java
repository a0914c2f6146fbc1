package com.beldavex.mobile.api;

import org.json.JSONObject;

/**
 * A stylist talent. Two talents are equal when their ids are, so sets built from separate JSON
 * copies still match.
 */
public class Partner {

    private final JSONObject json;

    public Partner(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getIcon() {
        return json.optString("icon", null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Partner && ((Partner) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
