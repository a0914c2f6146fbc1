/*
 * Models an add-on product parsed from JSON, with nested price lists, VIP discounts and per-region
 * service counts. The constructor fills every field once. Each nested list stays null when its
 * array is missing or empty, and every lookup method treats null as no match. A price is found by
 * scanning a list for the first entry that matches the currency, and also the company for pricing.
 * getFinalPrice then combines retail, pricing and the VIP discount into one figure. Equality rests
 * on id alone.
 */
package com.beldavex.mobile.model;

import com.beldavex.mobile.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Extra extends BaseModel {
    private int id;
    private List<PriceOption> retail;
    private List<PriceOption> pricing;
    private List<VipDiscount> vip;
    private List<Region> regions;
    private String name;
    private String main;
    private String logo;
    private String size;
    private String review;
    private String reviewImage;
    private double reviewRating;
    private String reviewAuthor;
    private String award;
    private String description;
    private String instructions;
    private String ingredients;

    /**
     * Extras whose JSON has no id all read 0, so they are all equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Extra && ((Extra) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Scalar fields are read first. reviewRating defaults to 0, and the strings fall back to
     * empty.
     */
    public Extra(JSONObject json) {
        super(json);
        id = this.json.optInt("id");
        name = this.json.optString("name");
        description = this.json.optString("description");
        instructions = this.json.optString("instructions");
        ingredients = this.json.optString("ingredients");

        review = this.json.optString("review");
        reviewAuthor = this.json.optString("review_author");
        reviewRating = this.json.optDouble("review_rating", 0);
        size = this.json.optString("size");

        // Each nested array is handled the same way: it is skipped when missing or empty, sized to
        // its length, and its non-object elements are dropped. The list can therefore end up empty
        // but non-null.
        final JSONArray retailArray = this.json.optJSONArray("retail");
        if (retailArray != null && retailArray.length() > 0) {
            retail = new ArrayList<>(retailArray.length());
            for (int i = 0; i < retailArray.length(); i++) {
                JSONObject o = retailArray.optJSONObject(i);
                if (o != null) {
                    retail.add(new PriceOption(o));
                }
            }
        }

        final JSONArray pricingArray = this.json.optJSONArray("pricing");
        if (pricingArray != null && pricingArray.length() > 0) {
            pricing = new ArrayList<>(pricingArray.length());
            for (int i = 0; i < pricingArray.length(); i++) {
                JSONObject o = pricingArray.optJSONObject(i);
                if (o != null) {
                    pricing.add(new PriceOption(o));
                }
            }
        }

        final JSONArray vipArray = this.json.optJSONArray("vip");
        if (vipArray != null && vipArray.length() > 0) {
            vip = new ArrayList<>(vipArray.length());
            for (int i = 0; i < vipArray.length(); i++) {
                JSONObject o = vipArray.optJSONObject(i);
                if (o != null) {
                    vip.add(new VipDiscount(o));
                }
            }
        }

        logo = getImageUrl("logo");
        main = getImageUrl("main");
        award = getImageUrl("award");
        reviewImage = getImageUrl("review");

        final JSONArray regionArray = this.json.optJSONArray("regions");
        if (regionArray != null && regionArray.length() > 0) {
            regions = new ArrayList<>(regionArray.length());
            for (int i = 0; i < regionArray.length(); i++) {
                JSONObject o = regionArray.optJSONObject(i);
                if (o != null) {
                    regions.add(new Region(o));
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    /**
     * Returns the price of the first retail entry whose currency matches. It returns 0.0 when
     * retail is null or nothing matches, and getFinalPrice treats 0.0 as no price.
     */
    public double getRetailPrice(int currencyId) {
        if (retail != null) {
            for (PriceOption o : retail) {
                if (o.getCurrencyId() == currencyId) {
                    return o.getPrice();
                }
            }
        }
        return 0.0d;
    }

    /**
     * Both company and currency must match. The first such entry wins, so a later duplicate in the
     * array is never reached.
     */
    public double getPricingPrice(int companyId, int currencyId) {
        if (pricing != null) {
            for (PriceOption o : pricing) {
                if (o.getCompanyId() == companyId && o.getCurrencyId() == currencyId) {
                    return o.getPrice();
                }
            }
        }
        return 0.0d;
    }

    /**
     * Returns 0.0 when no discount exists for the currency, so a VIP price then has nothing
     * subtracted.
     */
    public double getVipDiscount(int currencyId) {
        if (vip != null) {
            for (VipDiscount o : vip) {
                if (o.getCurrencyId() == currencyId) {
                    return o.getDiscount();
                }
            }
        }
        return 0.0d;
    }

    public String getMainImage() {
        return main;
    }

    public String getLogo() {
        return logo;
    }

    public String getReview() {
        return review;
    }

    public String getReviewAuthor() {
        return reviewAuthor;
    }

    /**
     * A pricing price above 0 replaces the retail price; otherwise retail is used. A missing
     * pricing price parses as NaN, and NaN > 0 is false, so it also falls back to retail. Example:
     * retail 40, pricing 30 and VIP discount 5 give 30 - 5 = 25. With no pricing entry the result
     * is 40 - 5 = 35, and with vip false it is just 40.
     */
    public double getFinalPrice(int companyId, int currencyId, boolean vip) {
        final double retailPrice = getRetailPrice(currencyId);
        final double pricingPrice = getPricingPrice(companyId, currencyId);
        return (pricingPrice > 0 ? pricingPrice : retailPrice) - (vip ? getVipDiscount(currencyId) : 0.0);
    }

    public String getDescription() {
        return description;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getIngredients() {
        return ingredients;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    /**
     * Looks up the region whose id equals the value from
     * AppUtils.getSelectedRegion().getId() and returns its service count. It returns
     * 0 when regions is null or no region matches.
     */
    public int getServiceCount() {
        if (regions != null) {
            final int currentRegionId = AppUtils.getSelectedRegion().getId();
            for (Region region : regions) {
                if (region.getId() == currentRegionId) {
                    return region.getServiceCount();
                }
            }
        }
        return 0;
    }

    /**
     * One price row keyed by company and currency. Ids default to 0, but price uses optDouble with
     * no fallback, so it is NaN when missing.
     */
    public static class PriceOption {
        private JSONObject json;
        private int id;
        private double price;
        private int currencyId;
        private int companyId;

        PriceOption(JSONObject json) {
            this.json = json;
            this.id = this.json.optInt("id");
            this.price = this.json.optDouble("price");
            this.companyId = this.json.optInt("company_id");
            this.currencyId = this.json.optInt("currency_id");
        }

        public int getCompanyId() {
            return companyId;
        }

        public int getCurrencyId() {
            return currencyId;
        }

        public double getPrice() {
            return price;
        }
    }

    /**
     * A VIP discount amount for one currency. A missing discount reads as NaN.
     */
    public static class VipDiscount {
        private JSONObject json;
        private int id;
        private double discount;
        private int currencyId;

        VipDiscount(JSONObject json) {
            this.json = json;
            id = this.json.optInt("id");
            discount = this.json.optDouble("discount");
            currencyId = this.json.optInt("currency_id");
        }

        public int getCurrencyId() {
            return currencyId;
        }

        public double getDiscount() {
            return discount;
        }
    }

    /**
     * Service count for one region id, matched in getServiceCount.
     */
    public static class Region {
        private JSONObject json;
        private int id;
        private int serviceCount;

        Region(JSONObject json) {
            this.json = json;
            id = this.json.optInt("id");
            serviceCount = this.json.optInt("service_count");
        }

        public int getId() {
            return id;
        }

        public int getServiceCount() {
            return serviceCount;
        }
    }
}
