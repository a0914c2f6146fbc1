package com.beldavex.mobile.api;

import org.json.JSONObject;

/**
 * This class wraps the JSON perk response.
 */
public class Perk {

    /**
     * The JSON object being wrapped.
     */
    private final JSONObject json;

    /**
     * Constructs a new perk instance from the given JSON object.
     *
     * @param json the perk wrapped
     */
    public Perk(JSONObject json) {
        // Keeps the given object without copying, so later changes to it show through getJson and
        // the getters.
        this.json = json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name", "");
    }

    public JSONObject getJson() {
        return json;
    }
}
