/*
 * Holds one price entry from JSON whose identity is its id alone. equals and hashCode use only id,
 * so two entries with the same id but different prices are equal and collapse into one in a
 * HashSet.
 */
package com.beldavex.mobile.model;

import org.json.JSONObject;

public class PriceInfo {
    private JSONObject json;
    private int id;
    private double price;
    private double discountVip;
    private boolean allDay;
    private boolean sale;

    @Override
    public boolean equals(Object o) {
        return o instanceof PriceInfo && ((PriceInfo) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public PriceInfo(JSONObject json) {
        this.json = json;
        id = this.json.optInt("id");
        price = json.optDouble("price", 0);
        discountVip = json.optDouble("discount_vip", 0);
        // all_day defaults to true and sale defaults to false when the keys are missing.
        allDay = json.optBoolean("all_day", true);
        sale = json.optBoolean("sale", false);
    }

    public int getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    public double getDiscountVip() {
        return discountVip;
    }

    public boolean isSale() {
        return sale;
    }
}
