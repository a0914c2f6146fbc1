/*
 * Bus event whose arrival switches the checkout screen to its confirming-booking caption.
 */
package com.beldavex.mobile.checkout;

import org.json.JSONObject;

public class ConfirmingBookingEvent {
    private final JSONObject json;

    public ConfirmingBookingEvent(JSONObject json) {
        this.json = json;
    }
}
