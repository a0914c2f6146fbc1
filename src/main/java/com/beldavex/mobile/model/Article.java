/*
 * Builds an article from a JSON object, reading plain fields with defaults and turning the
 * sections, categories, availabilities and child articles arrays into lists. Each of those lists
 * is empty, not null, when its key is missing. Categories are not built from the JSON. Each is
 * resolved by id through CachedApi, so an article holds only the categories that lookup returns.
 * Child articles use the same constructor with children set to false, so nesting stops after one
 * level. Analytics properties are built on first request and then reused.
 */
package com.beldavex.mobile.model;

import com.beldavex.mobile.CachedApi;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article extends BaseModel {

    private final int id;
    /**
     * Banners parsed from "sections", each given this article as its owner.
     */
    private final List<Banner> sections;
    private final List<Category> categories;
    private final List<Article> articles;
    private final List<Service> availabilities;
    private final String availabilityTitle;
    private final String hashtag;
    private final String title;
    private final String summary;
    private String mainImage;
    private String cropImage;
    private Properties analyticsProperties;
    private final int typeId;
    private final int merchandiseCategoryId;
    private final int merchandiseCompanyId;
    private final int merchandiseRegionId;

    public Article(JSONObject json) {
        this(json, true);
    }

    /**
     * When children is false, the "articles" array is ignored and getArticles returns an empty
     * list.
     */
    public Article(JSONObject json, boolean children) {
        super(json);
        this.id = json.optInt("id");
        // optString with a fallback of "" keeps title, summary and hashtag non-null when their
        // keys are missing.
        this.title = json.optString("title", "");
        this.summary = json.optString("summary", "");
        this.hashtag = json.optString("hashtag", "");
        this.mainImage = getImageUrl("main");
        this.cropImage = getImageUrl("crop");

        sections = new ArrayList<>();
        JSONArray bannerArray = json.optJSONArray("sections");
        if (bannerArray != null) {
            for (int i = 0; i < bannerArray.length(); i++) {
                JSONObject bannerObj = bannerArray.optJSONObject(i);
                if (bannerObj != null) {
                    // The Banner receives this article before later fields of this constructor are
                    // assigned, such as categories, articles and the merchandise ids.
                    sections.add(new Banner(bannerObj, this));
                }
            }
        }

        categories = new ArrayList<>();
        JSONArray categoryArray = json.optJSONArray("categories");
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject categoryObj = categoryArray.optJSONObject(i);
                if (categoryObj != null) {
                    // Only the id of each category entry is used. Ids that the cache cannot
                    // resolve are skipped, so categories can be shorter than the JSON array.
                    Category cat = CachedApi.getCategory(categoryObj.optInt("id"));
                    if (cat != null) {
                        categories.add(cat);
                    }
                }
            }
        }

        availabilityTitle = json.optString("availability_title", "");
        availabilities = new ArrayList<>();
        JSONArray serviceArray = json.optJSONArray("availabilities");
        if (serviceArray != null) {
            for (int i = 0; i < serviceArray.length(); i++) {
                JSONObject serviceObj = serviceArray.optJSONObject(i);
                if (serviceObj != null) {
                    availabilities.add(new Service(serviceObj));
                }
            }
        }

        articles = new ArrayList<>();
        // Nested articles are parsed without their own child articles
        if (children) {
            JSONArray articleArray = json.optJSONArray("articles");
            if (articleArray != null) {
                for (int i = 0; i < articleArray.length(); i++) {
                    JSONObject articleObj = articleArray.optJSONObject(i);
                    if (articleObj != null) {
                        // Passing false stops a child from parsing its own "articles", so deeper
                        // levels in the JSON are dropped.
                        articles.add(new Article(articleObj, false));
                    }
                }
            }
        }

        // optInt yields 0 for a missing or non-numeric key, so 0 stands for unset in these ids and
        // in typeId.
        merchandiseCategoryId = json.optInt("merchandise_category_id");
        merchandiseCompanyId = json.optInt("merchandise_company_id");
        merchandiseRegionId = json.optInt("merchandise_region_id");
        typeId = json.optInt("type_id");
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getCropImage() {
        return cropImage;
    }

    public String getAvailabilityTitle() {
        return availabilityTitle;
    }

    public List<Banner> getSections() {
        return sections;
    }

    public List<Service> getAvailabilities() {
        return availabilities;
    }

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Built on the first call and cached. The id is stored as a string, so id 42 becomes "42".
     */
    public Properties getAnalyticsProperties() {
        if (analyticsProperties == null) {
            analyticsProperties = new Properties();
            analyticsProperties.putValue("article_id", "" + id);
            analyticsProperties.putValue("hashtag", hashtag);
        }
        return analyticsProperties;
    }

    public int getMerchandiseCategoryId() {
        return merchandiseCategoryId;
    }

    public int getTypeId() {
        return typeId;
    }
}
