/*
 * Stylist model parsed once in its constructor from JSON held by BaseModel; the raw object stays
 * available through getJson. Talents become Partner objects, the employer becomes a Salon, and a
 * missing gallery image falls back to the company's. Identity is the numeric id alone, which
 * equals and hashCode use. createAnyStylist builds a placeholder with id 0 named after the
 * company.
 */
package com.beldavex.mobile.api;

import android.text.TextUtils;

import com.beldavex.mobile.model.BaseModel;
import com.beldavex.mobile.model.Salon;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stylist extends BaseModel {

    private int id;

    private String firstName;

    private String lastName;

    private String role;

    private Salon company;

    private String gallery;

    private String profile;

    private String instagramEmbed;

    private List<Partner> talents;

    public Stylist(JSONObject json) {
        super(json);

        // this.json is the object stored by BaseModel's constructor; missing keys give 0 or an
        // empty string from the opt getters.
        id = this.json.optInt("id");
        firstName = this.json.optString("first_name");
        lastName = this.json.optString("last_name");
        role = this.json.optString("role");
        instagramEmbed = this.json.optString("instagram_embed");
        if (!TextUtils.isEmpty(instagramEmbed)) {
            // Rewrites the protocol-relative embed script reference in the snippet to an explicit
            // http one and leaves the rest of the markup as it is.
            instagramEmbed = instagramEmbed.replace("//www.instagram.com/embed.js", "http://www.instagram.com/embed.js");
        }

        JSONArray talentsJson = this.json.optJSONArray("talents");
        // talents stays null when the array is absent or empty, so getTalents can return null and
        // hasTalents covers both cases.
        if (talentsJson != null && talentsJson.length() > 0) {
            talents = new ArrayList<>(talentsJson.length());
            for(int i=0; i<talentsJson.length(); i++) {
                talents.add(new Partner(talentsJson.optJSONObject(i)));
            }
        }

        // getImageUrl comes from BaseModel; gallery may come back null, which the company fallback
        // below checks.
        gallery = getImageUrl("gallery");
        profile = getImageUrl("profile");

        JSONObject companyJson = this.json.optJSONObject("company");
        if (companyJson != null) {
            company = new Salon(companyJson);

            // use company's gallery if no gallery defined for the stylist
            if (gallery == null) {
                gallery = company.getImageUrl("gallery");
            }
        }
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return firstName != null && lastName != null ? String.format("%s %s", firstName, lastName) : "";
    }

    public String getRole() {
        return role;
    }

    public String getFirstName() {
        return firstName;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Stylist) {
            return ((Stylist)obj).getId() == id;
        }
        return false;
    }

    public String getInstagramEmbed() {
        return instagramEmbed;
    }

    public boolean hasTalents() {
        return talents != null && talents.size() > 0;
    }

    /**
     * A null or empty selection matches every stylist. Otherwise one shared talent is enough, and
     * List.contains relies on Partner.equals. A stylist without talents never matches a non-empty
     * selection.
     */
    public boolean matchesTalents(HashSet<Partner> selectedTalents) {
        if (selectedTalents == null || selectedTalents.isEmpty()) {
            return true;
        }

        if (hasTalents()) {
            for (Partner partner : selectedTalents) {
                if (talents.contains(partner)) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<Partner> getTalents() {
        return talents;
    }

    public Salon getCompany() {
        return company;
    }

    public String getGallery() {
        return gallery;
    }

    public String getProfile() {
        return profile;
    }

    public Properties toAnalyticsProperties() {
        Properties properties = new Properties();
        properties.put("stylist_id", id);
        properties.put("stylist_name", getFullName());
        return properties;
    }

    /**
     * Starting from an empty JSON object leaves talents, company and gallery null. The parsed
     * fields are then overwritten, so the name reads "Any" followed by the company name and the
     * company logo serves as the profile image.
     */
    public static Stylist createAnyStylist(String companyName, String companyLogoUrl) {
        Stylist stylist = new Stylist(new JSONObject());
        stylist.id = 0;
        stylist.firstName = "Any";
        stylist.lastName = companyName;
        stylist.role = companyName;
        stylist.profile = companyLogoUrl;
        return stylist;
    }
}
