/*
 * Wraps a JSON object in a reference that is set once at construction.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class CheckoutPayload {

    private final JSONObject json;

    public CheckoutPayload(JSONObject json) {
        this.json = json;
    }

}
