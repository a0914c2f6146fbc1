/*
 * Represents a district parsed from JSON, with the id of its region. setTotalCompanies keeps the
 * company count in step with the raw JSON. Two districts are equal when their ids match.
 */
package com.beldavex.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public class District {

    private JSONObject json;
    private final String name;
    private final int id;
    private final int regionId;
    private int totalCompanies;

    public District(JSONObject json) {
        this.json = json;
        this.name = this.json.optString("name", "");
        this.id = this.json.optInt("id");
        final JSONObject region = this.json.optJSONObject("region");
        // A missing "region" object gives region id 0.
        this.regionId = region == null ? 0 : region.optInt("id");
        this.totalCompanies = this.json.optInt("total_companies");
    }

    /**
     * The region id comes from the caller and totalCompanies is not read, so it stays 0 until
     * setTotalCompanies is called.
     */
    public District(JSONObject json, int regionId) {
        this.json = json;
        this.name = this.json.optString("name", "");
        this.id = this.json.optInt("id");
        this.regionId = regionId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getRegionId() {
        return regionId;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean equals(final Object o) {
        // A null or non-District argument fails the cast or the call and is reported as unequal.
        try {
            return ((District) o).getId() == getId();
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public void setTotalCompanies(int n) {
        totalCompanies = n;
        try {
            // Also writes the count into the stored JSON so getJson reflects it. A JSONException
            // is ignored, and the field has already been updated by then.
            json.put("total_companies", n);
        } catch (JSONException ex) {
        }
    }

    public int getTotalCompanies() {
        return totalCompanies;
    }
}
