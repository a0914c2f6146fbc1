package com.beldavex.mobile.stylist;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts SelectStylistsFragment for the caller's "SelectedStylists" JSON array; the fragment's save
 * button returns the new selection under the same key.
 */
public class SelectStylistsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return SelectStylistsFragment.Companion.newInstance(getIntent().getStringExtra("SelectedStylists"));
    }
}
