/*
 * Holds a record with an id, name, country id and a services flag. It is built either from server
 * JSON or from plain values, which are written into a new JSONObject so getJson works in both
 * cases.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Country2 {
    private JSONObject json;
    private boolean hasServices;
    private final int id;
    private final String name;
    private int countryId;

    public Country2(JSONObject json) {
        this.json = json;
        id = this.json.optInt("id");
        name = this.json.optString("name", "");
        hasServices = this.json.optBoolean("has_services");
        countryId = this.json.optInt("country_id");
    }

    /**
     * This constructor never sets hasServices, so it stays false. The JSON it builds carries only
     * id, name and country_id.
     */
    public Country2(int id, String name, int countryId) {
        this.id = id;
        this.name = name;
        this.countryId = countryId;
        json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("country_id", countryId);
        } catch (JSONException e) {
            // ignored
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean hasServices() {
        return hasServices;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        // Returns an empty string in place of a null or empty name.
        return TextUtils.isEmpty(name) ? "" : name;
    }

}
