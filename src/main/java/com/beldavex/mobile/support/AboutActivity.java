package com.beldavex.mobile.support;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts AboutFragment, which shows the About page.
 */
public class AboutActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}
