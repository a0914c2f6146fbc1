/*
 * Parses a promo voucher from JSON into fields for display and selection, including its currency,
 * expiry time, deep link, and nested availability and service lists. All parsing sits in one try
 * block, so a failure part way through leaves every later field unread. selected is UI state that
 * the caller sets, and getProperties builds its analytics values once, when first asked.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import com.segment.analytics.Properties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Voucher extends BaseModel {
    private int id;
    private String voucherCode;
    private String name;
    private String description;
    private double discountDollars;
    private Currency currency;
    private List<Availability> availabilities;
    private List<Service> popular;
    private long expiresAtMillis;
    private String deeplinkUrl;
    private String deeplinkLabel;
    private String mainImage;
    private boolean applicable;
    private boolean selected;
    private Properties properties;

    public Voucher(JSONObject json) {
        super(json);
        try {
            this.id = this.json.optInt("id");
            this.voucherCode = this.json.optString("voucher_code");
            this.name = this.json.optString("name");
            this.description = this.json.optString("description");
            // discount_dollars reads as NaN when missing, since optDouble has no fallback here.
            // applicable defaults to true.
            this.discountDollars = this.json.optDouble("discount_dollars");
            this.applicable = this.json.optBoolean("applicable", true);

            final JSONObject currencyJson = this.json.optJSONObject("currency");
            if (currencyJson != null) {
                currency = new Currency(currencyJson);
            }

            this.mainImage = getImageUrl("main");

            // A missing expiry leaves expiresAtMillis at 0, so callers see 0 both when there is no
            // expiry and when it could not be parsed.
            final String expiresAt = this.json.optString("expires_at");
            if (!TextUtils.isEmpty(expiresAt)) {
                try {
                    this.expiresAtMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(expiresAt).getTime();
                } catch (ParseException e) {
                    // left at 0 when the date can't be parsed
                }
            }

            this.deeplinkLabel = this.json.optString("deeplink_label");
            this.deeplinkUrl = this.json.optString("deeplink_url");

            // Unlike the opt calls, getJSONObject throws JSONException for an element that is not
            // an object. The outer catch then ends parsing, so a bad availabilities entry, for
            // example, leaves popular null.
            JSONArray jsonArray = this.json.optJSONArray("availabilities");
            if (jsonArray != null && jsonArray.length() > 0) {
                availabilities = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    availabilities.add(new Availability(jsonArray.getJSONObject(i)));
                }
            }

            // The same local variable is reused for the popular array, and each element becomes a
            // Service.
            jsonArray = this.json.optJSONArray("popular");
            if (jsonArray != null && jsonArray.length() > 0) {
                popular = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    popular.add(new Service(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            // keeps whatever was parsed before the failure
        }
    }

    public int getId() {
        return id;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscountDollars() {
        return discountDollars;
    }

    public Currency getCurrency() {
        return currency;
    }

    public long getExpiresAt() {
        return expiresAtMillis;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getDeeplinkLabel() {
        return deeplinkLabel;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Parsing never sets selected, so it starts false until the caller changes it.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Built on the first call and then cached, so promo_id and promo_code keep the values they had
     * at that time. The id is stored as text.
     */
    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            properties.putValue("promo_id", String.valueOf(getId()));
            properties.putValue("promo_code", getVoucherCode());
        }
        return properties;
    }
}
