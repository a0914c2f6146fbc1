/*
 * Reads an advertisement's id, name, main-placement image URL and deeplink URL from JSON at
 * construction. Its analytics Properties are built lazily.
 */
package com.beldavex.mobile.model;

import com.segment.analytics.Properties;

import org.json.JSONObject;

public class Advertisement extends BaseModel {

    private int id;
    private String name;

    private String mainImageUrl;
    private String deeplinkUrl;

    public Advertisement(JSONObject json) {

        super(json);

        id = json.optInt("id");
        name = json.optString("name");
        // Takes the image at position 0 whose placement is main, or null when there is none.
        mainImageUrl = getImageUrl("main");
        deeplinkUrl = json.optString("deeplink_url");
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    private Properties properties;

    /**
     * Built on the first call and cached, so the same Properties object is returned each time. The
     * id is sent as a string.
     */
    public Properties getProperties() {

        if (properties == null) {

            properties = new Properties();
            properties.putValue("advertisement_id", "" + getId());
            properties.putValue("advertisement_name", getName());
        }

        return properties;
    }
}
