/*
 * Builds a fixed view of a notification JSON object. It copies id, title, message, uri and label,
 * and converts created_at into epoch milliseconds.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class Notification {
    private final JSONObject json;
    private final String label;
    private final String title;
    private final String message;
    private final String uri;
    private final int id;
    private long createdAtMillis;

    public Notification(JSONObject json) {
        this.json = json;
        id = this.json.optInt("id");
        title = this.json.optString("title");
        message = this.json.optString("message");
        uri = this.json.optString("uri");
        label = this.json.optString("label");
        final String created = this.json.optString("created_at");
        // A missing or empty created_at skips parsing and leaves createdAtMillis at 0. The
        // pattern's Z needs a numeric offset right after the seconds. A new SimpleDateFormat is
        // made for each object because the class keeps mutable parse state.
        if (!TextUtils.isEmpty(created)) {
            try {
                createdAtMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(created).getTime();
            } catch (ParseException e) {
                // left at 0 when the date can't be parsed
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    public JSONObject getJson() {
        return json;
    }
}
