/*
 * Immutable holder for a single search key string.
 */
package com.beldavex.mobile.service;

public class SearchKey {

    private final String key;

    public SearchKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
