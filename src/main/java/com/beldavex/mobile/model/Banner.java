/*
 * Wraps one banner JSON object in read-only fields. The constructor reads each value once, and the
 * getters return those values, the parent Article the caller passed in, or the JSON held by the
 * superclass.
 */
package com.beldavex.mobile.model;

import java.util.List;

import org.json.JSONObject;

public class Banner extends BaseModel {
    private final int id;
    private final String title;
    private final String content;
    private final List<String> mainList;
    private final String ctaLabel;
    private final String ctaUrl;
    private final String youtubeId;
    private final Article section;

    /**
     * section comes from the caller, not from the JSON. title and content fall back to an empty
     * string, and the optString calls with no fallback also give an empty string when a key is
     * missing.
     */
    public Banner(JSONObject json, Article section) {
        super(json);
        this.section = section;
        id = json.optInt("id");
        title = json.optString("title", "");
        content = json.optString("content", "");
        mainList = getImageUrls("main");
        ctaLabel = json.optString("cta_label");
        ctaUrl = json.optString("cta_url");
        youtubeId = json.optString("youtube_id");
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<String> getMainList() {
        return mainList;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public String getCtaUrl() {
        return ctaUrl;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public Article getSection() {
        return section;
    }
}
