package com.beldavex.mobile.account;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts ProfileFragment, where the user edits the profile; the fragment closes this screen once a
 * save succeeds.
 */
public class ProfileActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ProfileFragment();
    }
}
