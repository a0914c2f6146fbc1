package com.beldavex.mobile.filter;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts RegionSelectFragment for the caller's "Filters"; the tapped region goes back as "Region".
 */
public class RegionSelectActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return RegionSelectFragment.newInstance(getIntent().getStringExtra("Filters"));
    }
}
