/*
 * Wraps one JSONObject. The getters read it with opt defaults, so missing keys give 0, "" or
 * false. The setters write into the same object, and toJson returns that object itself, so setter
 * calls made later also show in JSON already handed out. The no-argument constructor starts from
 * an empty object for a new review.
 */
package com.beldavex.mobile.api;

import com.beldavex.mobile.model.Service;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A review, read from and written to its JSON, so toJson carries every value a setter stored.
 */
public class Review {

    /**
     * The constructor keeps the object it is given, so setters also change it for whoever supplied
     * it.
     */
    private final JSONObject json;

    public Review() {
        this(new JSONObject());
    }

    public Review(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * org.json rejects NaN and infinite numbers; the exception is swallowed, so e.g.
     * setRatingValue(Double.NaN) leaves the previous value in place.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // do nothing
        }
    }

    public void setId(long id) {
        put("id", id);
    }

    public void setTriedAndTested(boolean triedAndTested) {
        put("tried_and_tested", triedAndTested);
    }

    public String getComment() {
        return json.optString("comment", "");
    }

    public void setComment(String comment) {
        put("comment", comment);
    }

    public String getProfileName() {
        return json.optString("profile_name", "");
    }

    public float getRating() {
        // Stored as a double and narrowed back, e.g. 4.5f goes in as 4.5 and reads back as 4.5f.
        return (float) json.optDouble("rating", 0);
    }

    public void setRating(float rating) {
        // Widened so the JSON holds a Double, like the other ratings.
        put("rating", (double) rating);
    }

    public double getRatingCleanliness() {
        return json.optDouble("rating_cleanliness", 0);
    }

    public void setRatingCleanliness(double rating) {
        put("rating_cleanliness", rating);
    }

    public double getRatingAtmosphere() {
        return json.optDouble("rating_atmosphere", 0);
    }

    public void setRatingAtmosphere(double rating) {
        put("rating_atmosphere", rating);
    }

    public double getRatingService() {
        return json.optDouble("rating_service", 0);
    }

    public void setRatingService(double rating) {
        put("rating_service", rating);
    }

    public double getRatingValue() {
        return json.optDouble("rating_value", 0);
    }

    public void setRatingValue(double rating) {
        put("rating_value", rating);
    }

    public double getRatingTreatment() {
        return json.optDouble("rating_treatment", 0);
    }

    public void setRatingTreatment(double rating) {
        put("rating_treatment", rating);
    }

    /**
     * Replaces any earlier "perks" with a new array of each perk's JSON; an empty list stores [].
     */
    public void setPerks(List<Perk> perks) {
        JSONArray perksJsonArray = new JSONArray();
        for (Perk perk : perks) {
            perksJsonArray.put(perk.getJson());
        }
        put("perks", perksJsonArray);
    }

    /**
     * The salon's answer to the review, shown once the review is resolved.
     */
    public String getResponse() {
        return json.optString("response", "");
    }

    public boolean isResolved() {
        // A missing "resolved" key reads as false, so getResponse's answer isn't treated as final.
        return json.optBoolean("resolved");
    }

    /**
     * The reviewed service, or null when the review names none.
     */
    public Service getService() {
        JSONObject serviceJson = json.optJSONObject("service");
        // A fresh Service wraps the nested object on each call.
        return serviceJson == null ? null : new Service(serviceJson);
    }
}
