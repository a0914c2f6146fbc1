// Stand-in for the payment service behind the app's API server (which can't be had): answers unpaid unless a test sets an approving Billing.
package com.beldavex.server;

import java.util.Map;

public interface Billing {

    /** Default billing: every charge is declined (unpaid). */
    Billing DECLINE = (what, amount, details) -> false;

    /**
     * Charges amount for what ("card" or "oxipay"). For a card, details hold name, number, cvc, expiry_month,
     * expiry_year and type (a saved card's number is masked); for Oxipay, x_reference and phone_number; both hold the
     * item bought. Returns true when the charge is paid.
     */
    boolean charge(String what, double amount, Map<String, String> details);
}
