/*
 * Read-only view over one booking JSON object that converts fields on each call instead of caching
 * them. Timestamps are strings with a colon-style zone offset, parsed to epoch milliseconds.
 * Voucher fields come from a nested voucher object and default to empty strings when it is absent.
 */
package com.beldavex.mobile.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Booking {

    private JSONObject json;

    public Booking(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public long getExpiry() {
        // ZZZZZ accepts offsets such as +10:00. A missing expiry parses the empty default and
        // fails, so 0 means no usable date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        try {
            Date date = formatter.parse(json.optString("expiry", ""));
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public long getCreatedAt() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        try {
            Date date = formatter.parse(json.optString("created_at", ""));
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getReference() {
        return json.optString("reference", "");
    }

    public String getVoucherName() {
        JSONObject voucherJson = json.optJSONObject("voucher");
        String value;
        if (voucherJson != null) {
            value = voucherJson.optString("name", "");
        } else {
            value = "";
        }
        return value;
    }

    public double getTotal() {
        // optDouble yields NaN when total is missing or not numeric.
        return json.optDouble("total");
    }

    public String getVoucherCode() {
        JSONObject voucherJson = json.optJSONObject("voucher");
        String result = "";
        if (voucherJson != null) {
            result = voucherJson.optString("voucher_code", "");
        }
        return result;
    }

    public String getVoucherDescription() {
        JSONObject voucherJson = json.optJSONObject("voucher");
        String result = "";
        if (voucherJson != null) {
            result = voucherJson.optString("description", "");
        }
        return result;
    }

    /**
     * True whenever the key holds any non-null value; if that value is not an object, the voucher
     * getters above still return empty strings.
     */
    public boolean hasVoucher() {
        return !json.isNull("voucher");
    }
}
