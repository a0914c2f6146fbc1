package com.beldavex.mobile.checkout;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts CardDetailsFragment with the current card, if any; the edited card goes back to the
 * caller.
 */
public class PaymentMethodEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return CardDetailsFragment.newInstance(
                getIntent().getStringExtra("CardName"),
                getIntent().getStringExtra("CardNumber"),
                getIntent().getStringExtra("ExpiryMonth"),
                getIntent().getStringExtra("ExpiryYear"),
                getIntent().getStringExtra("CardCvc"));
    }
}
