/*
 * Wraps a venue JSON object and reads fields on demand. The district is looked up in the cached
 * district collection, the overall rating is averaged from five sub-ratings, perks become Perk
 * wrappers, and OpeningHours covers per-day hours. setPerks writes the perks array that getPerks
 * reads back.
 */
package com.beldavex.mobile.api;

import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.model.District;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue {

    private JSONObject json;

    public Venue(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public District getDistrict() {
        try {
            JSONObject districtJson = json.optJSONObject("district");
            if (districtJson != null) {
                int districtId = districtJson.optInt("id");
                // Uses only the nested id to look the district up in CachedApi rather than parsing
                // the nested object; any exception here, including from the lookup, returns null.
                District district = CachedApi.peekInstance().getDistricts().get(districtId);
                return district;
            }
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    public String getName() {
        return json.optString("name");
    }

    public int getId() {
        return json.optInt("id");
    }

    public float getRating() {
        // Plain mean of five sub-ratings where missing ones count as 0.
        return (float) (getRatingService() + getRatingCleanliness() + getRatingAtmosphere() + getRatingTreatment() + getRatingValue()) / 5.0f;
    }

    public float getCustomerRating() {
        // optDouble gives NaN for a missing rating_customer, and the float cast keeps it NaN.
        return (float)json.optDouble("rating_customer");
    }

    public int getRatingCount() {
        return json.optInt("rating_count");
    }

    public String getReview() {
        return json.optString("beldavex_review", "");
    }

    /**
     * Replaces any existing perks array with one holding each Perk's JSON in list order.
     */
    public void setPerks(List<Perk> perks) {
        try {
            JSONArray perksJsonArray = new JSONArray();
            for (Perk perk : perks) {
                perksJsonArray.put(perk.getJson());
            }
            getJson().put("perks", perksJsonArray);
        } catch (JSONException e) {
            // do nothing
        }
    }

    public List<Perk> getPerks() {
        List<Perk> result = new ArrayList<>();
        try {
            JSONArray jsonArray = json.optJSONArray("perks");
            // A missing perks array gives an empty list; a non-object entry throws and leaves only
            // the perks read before it.
            int count = jsonArray == null ? 0 : jsonArray.length();
            for (int i = 0; i < count; i++) {
                result.add(new Perk(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // do nothing
        }
        return result;
    }

    public double getRatingService() {
        return json.optDouble("rating_service", 0);
    }

    public double getRatingCleanliness() {
        return json.optDouble("rating_cleanliness", 0);
    }

    public double getRatingAtmosphere() {
        return json.optDouble("rating_atmosphere", 0);
    }

    public double getRatingTreatment() {
        return json.optDouble("rating_treatment", 0);
    }

    public double getRatingValue() {
        return json.optDouble("rating_value", 0);
    }

    public static class OpeningHours {

        private JSONObject json;

        public OpeningHours(JSONObject json) {
            this.json = json;
        }

        public int getDayOfWeek() {
            return json.optInt("dow");
        }

        public int getOpenMinute() {
            // isNull is true for both a missing key and JSON null, so either gives -1.
            return json.isNull("open_minute") ? -1 : json.optInt("open_minute");
        }

        public int getCloseMinute() {
            return json.isNull("close_minute") ? -1 : json.optInt("close_minute");
        }

        public boolean isOpen() {
            return json.optBoolean("is_open");
        }

        public int getCalendarDay() {
            // Maps dow 1 to 7, with 7 as Sunday, onto Calendar constants where Sunday is 1: dow 7
            // gives 1 (SUNDAY), dow 1 gives 2 (MONDAY) and dow 6 gives 7 (SATURDAY).
            int dow = getDayOfWeek();
            return dow == 7 ? 1 : dow + 1;
        }
    }
}
