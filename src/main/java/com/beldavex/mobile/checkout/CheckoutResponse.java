/*
 * Wraps a JSON object that is set once at construction, and getJson hands back that same
 * reference.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class CheckoutResponse {

    private final JSONObject json;

    public CheckoutResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

}
