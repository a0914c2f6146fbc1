/*
 * Parses a service category from JSON into display text, base-class image URLs, counts taken from
 * nested objects, matched services, an optional booking, articles and a trial salon. Missing
 * scalar values fall back to optInt's zero or to the given string defaults. Equality and hashing
 * use only the id. Analytics Properties are built once and cached.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends BaseModel {

    private int id;
    private final String name;
    private final String headline;
    private final String description;

    private final String hint;

    private final double averageDuration;

    private final int primaryGroup;

    private int reminderInterval;

    private List<String> gallery;

    private String galleryUrl;

    private String listUrl;

    private int companyCount;

    private int serviceCount;

    private ArrayList<Service> matchedServices;

    private Booking booking;

    private ArrayList<Article> articles;
    private final int guideArticleId;

    private Salon trial;

    private int vipCount;

    private String defaultRole;

    public Category(JSONObject json) {

        super(json);

        this.id = json.optInt("id");
        this.name = json.optString("name", "");
        // The headline falls back to the name when its key is absent.
        this.headline = json.optString("headline", this.name);
        this.description = json.optString("description", "");

        String hint = json.optString("hint", null);
        // Empty text, the literal text null and an absent key all store a null hint.
        this.hint = TextUtils.isEmpty(hint) || hint.equals("null") ? null : hint;

        String keywords = json.optString("keywords", null);

        this.averageDuration = json.optDouble("average_duration");

        this.primaryGroup = json.optInt("primary_group");

        reminderInterval = json.optInt("reminder_interval");

        // gallery holds every gallery URL, while galleryUrl holds only the one at position 0, or
        // null.
        gallery = getImageUrls("gallery");
        galleryUrl = getImageUrl("gallery");
        listUrl = getImageUrl("list");

        JSONObject counts = json.optJSONObject("companies");

        // Each count stays 0 when its nested object is missing.
        if (counts != null)
            companyCount = counts.optInt("count");

        JSONObject svcCounts = json.optJSONObject("services");

        if (svcCounts != null)
            serviceCount = svcCounts.optInt("count");

        JSONArray matchedArr = json.optJSONArray("matched");

        // matchedServices stays null unless the array has at least one element. articles below, by
        // contrast, becomes an empty list when its array is empty.
        if (matchedArr != null && matchedArr.length() > 0) {

            matchedServices = new ArrayList<>(matchedArr.length());

            for (int i = 0; i < matchedArr.length(); i++) {
                matchedServices.add(new Service(matchedArr.optJSONObject(i)));
            }
        }

        JSONObject bookingJson = json.optJSONObject("booking");

        if (bookingJson != null)
            booking = new Booking(bookingJson);

        JSONArray articlesArr = json.optJSONArray("articles");

        if (articlesArr != null) {

            articles = new ArrayList<Article>(articlesArr.length());

            for (int i = 0; i < articlesArr.length(); i++)
                articles.add(new Article(articlesArr.optJSONObject(i)));
        }

        this.guideArticleId = json.optInt("guide_article_id");

        JSONObject salonJson = json.optJSONObject("trial");

        if (salonJson != null)
            trial = new Salon(salonJson);

        JSONObject vipJson = json.optJSONObject("vip");

        if (vipJson != null)
            vipCount = vipJson.optInt("count");

        defaultRole = json.optString("default_role");
    }

    public String getName() {
        // Returns empty text instead of null.
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public int getId() {
        return id;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof Category) {
            Category other = (Category) obj;
            return this.getId() == other.getId();
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public String getListUrl() {
        return listUrl;
    }

    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }

    private Properties properties;

    /**
     * Cached after the first call. category_id is sent as a string.
     */
    public Properties getProperties() {

        if (properties == null) {
            properties = new Properties();
            properties.putValue("category_id", "" + getId());
            properties.putValue("category_name", getName());
        }

        return properties;
    }

    public String getDefaultRole() {
        return defaultRole;
    }
}
