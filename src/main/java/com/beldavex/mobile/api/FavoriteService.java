/*
 * Wraps a favourite entry and builds a Service from its nested service object after copying the
 * entry's type id into it.
 */
package com.beldavex.mobile.api;

import com.beldavex.mobile.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteService {

    private JSONObject json;

    public FavoriteService(JSONObject json) {
        this.json = json;
    }

    public int getTypeId() {
        return json.optInt("type_id", 0);
    }

    /**
     * When the service was saved as a favourite (epoch milliseconds).
     */
    public long getTimestamp() {
        return json.optLong("timestamp");
    }

    public Service getService() {
        JSONObject serviceJson = json.optJSONObject("service");
        if (serviceJson != null) {
            try {
                // optJSONObject returns the nested object itself, so each call writes
                // favorite_type_id into the wrapped JSON; null comes back when there is no service
                // object or put throws.
                serviceJson.put("favorite_type_id", getTypeId());
                return new Service(serviceJson);
            } catch (JSONException ignored) { }
        }
        return null;
    }
}
