/*
 * Reads one purchased add-on line of a booking: its id, original price, VIP discount and paid
 * price, plus the nested product parsed as an Extra.
 */
package com.beldavex.mobile.model;

import org.json.JSONObject;

public class BookingProduct {

    private JSONObject json;

    private final int id;
    private final double originalPrice;
    private final double vipDiscount;
    private final double paidPrice;

    private final Extra product;

    public BookingProduct(JSONObject json) {

        this.json = json;

        id = this.json.optInt("id");

        // Missing amounts become NaN through optDouble.
        originalPrice = this.json.optDouble("price_original");

        vipDiscount = this.json.optDouble("discount_vip");

        paidPrice = this.json.optDouble("price_paid");

        product = new Extra(this.json.optJSONObject("product"));
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getVipDiscount() {
        return vipDiscount;
    }

    public Extra getProduct() {
        return product;
    }
}
