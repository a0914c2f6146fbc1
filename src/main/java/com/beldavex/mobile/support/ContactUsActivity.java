package com.beldavex.mobile.support;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts ContactUsFragment, which shows the Contact Us page.
 */
public class ContactUsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ContactUsFragment();
    }
}
