/*
 * Parses one JSON availability response into fixed fields at construction: its id, type, success
 * and availability flags, an optional list of Availability results and an optional date. All reads
 * use opt lookups, so missing keys give defaults (0, an empty string or false) instead of throwing
 * exceptions.
 */
package com.beldavex.mobile.service;

import android.text.TextUtils;

import com.beldavex.mobile.model.Availability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceResponse {

    private final int id;
    private final String type;
    private final List<Availability> results;
    private final boolean hasAvailability;
    private final boolean success;
    private final JSONObject json;
    private long date;

    public ServiceResponse(JSONObject json) {
        this.json = json;
        this.id = json.optInt("as_id");
        this.type = json.optString("type");

        // Results are built only for a "result" type, in any letter case, that has a non-empty
        // "res" array; in every other case results is null, which hasResults reports as false.
        if (type.equalsIgnoreCase("result")) {
            JSONArray array = json.optJSONArray("res");
            if (array != null && array.length() > 0) {
                results = new ArrayList<Availability>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    results.add(new Availability(array.optJSONObject(i)));
                }
            } else {
                results = null;
            }
        } else {
            results = null;
        }
        this.hasAvailability = json.optBoolean("has_aa", false);
        this.success = json.optBoolean("success", false);

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String dateString = this.json.optString("date");
            if (!TextUtils.isEmpty(dateString)) {
                // The date is parsed as local midnight in milliseconds; when the key is absent or
                // does not parse, date stays 0.
                date = fmt.parse(dateString).getTime();
            }
        } catch (Exception e) {
        }
    }

    public int getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public boolean hasResults() {
        return this.results != null && !this.results.isEmpty();
    }

    public List<Availability> getResults() {
        return this.results;
    }

    public boolean hasAvailability() {
        return this.hasAvailability;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public long getDate() {
        return this.date;
    }
}
