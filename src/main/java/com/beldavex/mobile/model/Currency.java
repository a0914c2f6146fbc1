/*
 * Holds a currency read from JSON: its id, name, code and symbol.
 */
package com.beldavex.mobile.model;

import org.json.JSONObject;

public class Currency {

    private JSONObject json;
    private int id;
    private String name;
    private String code;
    private String symbol;

    /**
     * Equality and hash use only the id. Two currencies with the same id count as equal, and match
     * as map keys, even if their codes differ.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof Currency && ((Currency) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Currency(JSONObject json) {
        this.json = json;
        this.id = this.json.optInt("id");
        this.name = json.optString("name");
        this.code = json.optString("code");
        this.symbol = json.optString("symbol");
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }
}
