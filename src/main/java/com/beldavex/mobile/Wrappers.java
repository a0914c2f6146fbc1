/*
 * Groups small holder types: AddressWrapper keeps an Advertisement in a final field, while
 * EmptyResult and EmptyState have no members and serve only as types.
 */
package com.beldavex.mobile;

import com.beldavex.mobile.model.Advertisement;

public class Wrappers {
    public static class AddressWrapper {
        public final Advertisement address;

        public AddressWrapper(Advertisement address) {
            this.address = address;
        }
    }

    public static class EmptyResult {
    }

    public static class EmptyState {
    }
}
