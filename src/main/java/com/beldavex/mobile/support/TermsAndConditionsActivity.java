package com.beldavex.mobile.support;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts TermsAndConditionsFragment, which shows the terms and conditions.
 */
public class TermsAndConditionsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new TermsAndConditionsFragment();
    }
}
