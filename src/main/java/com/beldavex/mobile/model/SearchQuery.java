/*
 * Converts a saved search's snake_case "params" object into a new object with different key names.
 * Nested district and category objects are reduced to their ids, and a comma-separated dates
 * string becomes an array of epoch millis. Any JSONException, such as a missing "params" or a
 * value of the wrong type, ends the conversion. The keys added before it are kept.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchQuery {

    private JSONObject json;
    private JSONObject params;
    private int id;

    public SearchQuery(final JSONObject json) {
        this.json = json;
        id = json.optInt("id");
        params = new JSONObject();
        try {
            JSONObject sq = json.getJSONObject("params");
            if (sq.has("region_id")) {
                params.put("RegionId", sq.getInt("region_id"));
            }
            if (sq.has("district_id")) {
                // Each entry must be an object with an "id". Only the ids are copied, so two
                // districts with ids 4 and 9 become [4,9].
                JSONArray districts = sq.getJSONArray("district_id");
                JSONArray suburbs = new JSONArray();
                for (int i = 0; i < districts.length(); i++) {
                    suburbs.put(districts.getJSONObject(i).getInt("id"));
                }
                params.put("Suburbs", suburbs);
            }

            if (sq.has("category_id")) {
                // Category ids are joined into one string instead of an array. Ids 3 and 7 give
                // "3,7".
                JSONArray categories = sq.getJSONArray("category_id");
                List<String> ids = new ArrayList<>(categories.length());
                for (int i = 0; i < categories.length(); i++) {
                    ids.add("" + categories.getJSONObject(i).getInt("id"));
                }
                params.put("CategoryId", TextUtils.join(",", ids));
            }
            if (sq.has("company_id")) {
                params.put("Salons", sq.getJSONArray("company_id"));
            }
            if (sq.has("min_distance")) {
                params.put("MinDistance", sq.getInt("min_distance"));
            }
            if (sq.has("max_distance")) {
                params.put("MaxDistance", sq.getInt("max_distance"));
            }
            if (sq.has("vip")) {
                params.put("Vip", sq.getBoolean("vip"));
            }
            if (sq.has("bookmark")) {
                params.put("Favorite", sq.getBoolean("bookmark"));
            }
            if (sq.has("order")) {
                params.put("SortOrder", sq.getString("order"));
            }
            if (sq.has("date")) {
                params.put("Date", sq.getString("date"));
            }
            if (sq.has("dates")) {
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
                // The string is split on commas, each piece is parsed as "yyyy-MM-dd" to
                // local-midnight millis, and pieces that fail to parse are skipped.
                String[] optDates = TextUtils.split(sq.getString("dates"), ",");
                JSONArray dates = new JSONArray();
                for (String optDate : optDates) {
                    try {
                        Date d = sdfInput.parse(optDate);
                        dates.put(d.getTime());
                    } catch (ParseException ignored) {
                    }
                }
                params.put("CustomDates", dates);
            }
            if (sq.has("min_price")) {
                params.put("MinPrice", sq.getInt("min_price"));
            }
            if (sq.has("max_price")) {
                params.put("MaxPrice", sq.getInt("max_price"));
            }
            if (sq.has("product_id")) {
                params.put("ProductId", sq.getInt("product_id"));
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns the converted object held by this instance, not the source JSON.
     */
    public JSONObject toJson() {
        return params;
    }
}
