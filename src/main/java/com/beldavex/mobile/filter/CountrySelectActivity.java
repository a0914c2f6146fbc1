package com.beldavex.mobile.filter;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts CountrySelectFragment; the tapped country goes back to the caller as "Country".
 */
public class CountrySelectActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new CountrySelectFragment();
    }
}
