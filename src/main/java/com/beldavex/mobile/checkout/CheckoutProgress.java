/*
 * Reads the total step count and the current step from a JSON object once, at construction, and
 * exposes them. Missing keys yield zero through optInt.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class CheckoutProgress {

    private final JSONObject json;

    private final int steps;
    private final int current;

    public CheckoutProgress(JSONObject json) {
        this.json = json;
        this.steps = json.optInt("steps");
        this.current = json.optInt("current");
    }

    public int getSteps() {
        return steps;
    }

    public int getCurrent() {
        return current;
    }

}
