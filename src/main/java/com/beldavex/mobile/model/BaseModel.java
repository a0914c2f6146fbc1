/*
 * Serves as the base for JSON-backed models and provides lookups into an images array and a price
 * map. Image placements match without regard to case. A lookup returns either one URL at a given
 * position or every non-empty URL for that placement. Prices are rebuilt from the price object on
 * every call and keyed by role.
 */
package com.beldavex.mobile.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseModel {

    protected final JSONObject json;

    public BaseModel(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getImageUrl(String placement) {
        return getImageUrlAt(placement, 0);
    }

    /**
     * Returns the first entry whose placement and position both match, with position defaulting to
     * 0 when absent. Returns null when nothing matches or when images is missing.
     */
    public String getImageUrlAt(String placement, int position) {

        JSONArray imgs = json.optJSONArray("images");

        if (imgs != null) {

            for (int i = 0; i < imgs.length(); i++) {

                JSONObject imgJson = imgs.optJSONObject(i);

                if (imgJson != null) {

                    String plcmt = imgJson.optString("placement", "");

                    if (plcmt.equalsIgnoreCase(placement)) {

                        int pos = imgJson.optInt("position");

                        if (pos == position) {
                            // An entry that has no url yields empty text here, not null.
                            return imgJson.optString("url");
                        }
                    }
                }
            }
        }

        return null;
    }

    public List<String> getImageUrls(String placement) {

        // Keeps array order and skips entries without a url. A missing images array gives an empty
        // list.
        List<String> urls = new ArrayList<String>();
        JSONArray imgs = json.optJSONArray("images");

        if (imgs != null) {

            for (int i = 0; i < imgs.length(); i++) {

                JSONObject imgJson = imgs.optJSONObject(i);

                if (imgJson != null) {

                    String plcmt = imgJson.optString("placement", "");

                    if (plcmt.equalsIgnoreCase(placement)) {

                        String url = imgJson.optString("url");

                        if (!TextUtils.isEmpty(url))
                            urls.add(url);
                    }
                }
            }
        }

        return urls;
    }

    public boolean hasPrices() {
        return json.optJSONObject("price") != null;
    }

    /**
     * Each key under price becomes a PriceInfo, so an object with default and lowest keys gives
     * two entries. A value that is not an object reaches PriceInfo as null.
     */
    public Map<String, PriceInfo> getPrices() {

        JSONObject obj = json.optJSONObject("price");

        Map<String, PriceInfo> prices = new HashMap<>();

        if (obj != null) {

            Iterator<String> it = obj.keys();

            while (it.hasNext()) {

                String key = it.next();
                JSONObject priceJson = obj.optJSONObject(key);
                PriceInfo price = new PriceInfo(priceJson);
                prices.put(key, price);
            }
        }

        return prices;
    }

    public boolean hasPrice(String role) {
        return getPrices().containsKey(role);
    }

    public PriceInfo getPrice(String role) {
        return getPrices().get(role);
    }

    /**
     * True when the default role's price reports isSale, or failing that the lowest role's price
     * does.
     */
    public boolean hasDefaultPrice() {
        return (hasPrice("default") && getPrice("default").isSale())
                || (hasPrice("lowest") && getPrice("lowest").isSale());
    }
}
