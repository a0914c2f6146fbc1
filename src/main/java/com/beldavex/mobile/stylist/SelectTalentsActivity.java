package com.beldavex.mobile.stylist;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts SelectTalentsFragment for the caller's "Talents" and "SelectedTalents" JSON arrays; the
 * fragment's save button returns the new selection as "SelectedTalents".
 */
public class SelectTalentsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return SelectTalentsFragment.Companion.newInstance(
                getIntent().getStringExtra("Talents"), getIntent().getStringExtra("SelectedTalents"));
    }
}
