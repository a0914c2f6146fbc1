package com.beldavex.mobile.stylist;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts StylistsFragment, the list of the selected region's stylists.
 */
public class StylistsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return StylistsFragment.Companion.newInstance();
    }
}
