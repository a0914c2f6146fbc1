/*
 * Bus event carrying a JSON object whose "available" flag and "oxipay" reference decide whether
 * the checkout screen loads the payment page.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class OxipayAvailableEvent {
    private final JSONObject json;

    public OxipayAvailableEvent(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
