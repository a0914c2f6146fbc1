/*
 * Wraps a country JSON object, keeping the raw object alongside its id, name and default currency
 * id.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Country {

    private final JSONObject json;
    private final int id;
    private final String name;
    private final int defaultCurrencyId;

    public Country(final JSONObject json) {
        this.json = json;
        this.id = json.optInt("id");
        this.name = json.optString("name");
        // Falls back to currency id 1 when the key is missing.
        this.defaultCurrencyId = json.optInt("default_currency_id", 1);
    }

    public int getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns "" instead of null when the name is null or empty.
        return TextUtils.isEmpty(name) ? "" : name;
    }
}
