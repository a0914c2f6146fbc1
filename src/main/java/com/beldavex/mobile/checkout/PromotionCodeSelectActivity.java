/*
 * Passes the intent's five extras straight to PromotionCodeSelectFragment's factory.
 */
package com.beldavex.mobile.checkout;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts PromotionCodeSelectFragment; the chosen code goes back to the caller as "Data".
 */
public class PromotionCodeSelectActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A missing int extra becomes 0 and a missing PromotionCodes string becomes null; the
        // fragment receives them unchanged.
        return PromotionCodeSelectFragment.newInstance(
                getIntent().getStringExtra("PromotionCodes"),
                getIntent().getIntExtra("ResponseId", 0),
                getIntent().getIntExtra("AvailabilityId", 0),
                getIntent().getIntExtra("ServiceId", 0),
                getIntent().getIntExtra("SelectedCodeId", 0));
    }
}
