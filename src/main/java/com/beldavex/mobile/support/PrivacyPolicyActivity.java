package com.beldavex.mobile.support;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts PrivacyPolicyFragment, which shows the privacy policy.
 */
public class PrivacyPolicyActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PrivacyPolicyFragment();
    }
}
