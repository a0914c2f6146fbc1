package com.beldavex.mobile.api;

import com.beldavex.mobile.model.BaseModel;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.Voucher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's profile as /profile/get returns it: identity, region and country, VIP and
 * member status, Beldavex Dollars balance, the saved card, promotion codes and the categories and
 * salons the user books most.
 */
public class Customer extends BaseModel {

    private Country2 region;
    private Country country;
    private final List<Voucher> promotionCodes = new ArrayList<>();
    private final List<Category> topCategories = new ArrayList<>();
    private final List<Salon> topCompanies = new ArrayList<>();

    public Customer(JSONObject json) {
        super(json);

        JSONObject regionJson = json.optJSONObject("region");
        if (regionJson != null) {
            region = new Country2(regionJson);
        }

        JSONObject countryJson = json.optJSONObject("country");
        if (countryJson != null) {
            country = new Country(countryJson);
        }

        JSONArray array = json.optJSONArray("promotion_codes");
        for (int i = 0; array != null && i < array.length(); i++) {
            promotionCodes.add(new Voucher(array.optJSONObject(i)));
        }

        array = json.optJSONArray("top_categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            topCategories.add(new Category(array.optJSONObject(i)));
        }

        array = json.optJSONArray("top_companies");
        for (int i = 0; array != null && i < array.length(); i++) {
            topCompanies.add(new Salon(array.optJSONObject(i)));
        }
    }

    /**
     * Milliseconds of an ISO date-time field; 0 when it is missing or malformed.
     */
    private long getTime(String key) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").parse(json.optString(key, "")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public int getId() {
        return json.optInt("id");
    }

    /**
     * The e-mail address the user signs in with.
     */
    public String getUsername() {
        return json.optString("username", "");
    }

    public String getFirstName() {
        return json.optString("first_name", "");
    }

    public String getLastName() {
        return json.optString("last_name", "");
    }

    public String getPhoneNumber() {
        return json.optString("phone_number", "");
    }

    public long getCreatedAt() {
        return getTime("created_at");
    }

    public int getOrderCount() {
        return json.optInt("order_count");
    }

    /**
     * Beldavex Dollars the user can spend at checkout.
     */
    public double getTotalBalance() {
        return json.optDouble("total_balance", 0);
    }

    public boolean isMember() {
        return json.optBoolean("member");
    }

    public boolean isVip() {
        return json.optBoolean("vip");
    }

    public boolean isVipAmbassador() {
        return json.optBoolean("vip_ambassador");
    }

    /**
     * When the VIP status ends unless the user books again.
     */
    public long getVipExpiry() {
        return getTime("vip_expiry");
    }

    /**
     * Bookings needed to become VIP.
     */
    public int getVipThreshold() {
        return json.optInt("vip_threshold");
    }

    /**
     * Bookings counted towards VIP so far.
     */
    public int getVipCount() {
        return json.optInt("vip_count");
    }

    public Country2 getRegion() {
        return region;
    }

    public Country getCountry() {
        return country;
    }

    public List<Voucher> getPromotionCodes() {
        return promotionCodes;
    }

    public List<Category> getTopCategories() {
        return topCategories;
    }

    public List<Salon> getTopCompanies() {
        return topCompanies;
    }

    /**
     * True when the profile carries a saved card that checkout can charge without new details.
     */
    public boolean isExistingCard() {
        return json.optJSONObject("card") != null;
    }

    private String getCardField(String key) {
        JSONObject card = json.optJSONObject("card");
        return card == null ? "" : card.optString(key, "");
    }

    public String getCardName() {
        return getCardField("name");
    }

    /**
     * The saved number as the server masks it, e.g. "....1111".
     */
    public String getCardNumber() {
        return getCardField("number");
    }

    public String getCardType() {
        return getCardField("type");
    }

    public String getCardExpiryMonth() {
        return getCardField("expiry_month");
    }

    public String getCardExpiryYear() {
        return getCardField("expiry_year");
    }
}
