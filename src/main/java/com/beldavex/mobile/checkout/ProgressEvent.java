/*
 * Bus event reporting step progress, with steps and current read once from the JSON.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class ProgressEvent {
    private final int steps, current;
    private final JSONObject json;

    public ProgressEvent(JSONObject json) {
        this.json = json;

        // A missing value reads as 0. With steps at 0 the fragment's float division gives NaN or
        // infinity rather than an exception.
        steps = json.optInt("steps");
        current = json.optInt("current");
    }

    public int getSteps() {
        return steps;
    }

    public int getCurrent() {
        return current;
    }
}
