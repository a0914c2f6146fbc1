package com.beldavex.mobile.inspiration;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts InspirationFragment for the caller's "TypeId" (1 is the guides list); without it the
 * default list of type 0 is shown.
 */
public class InspirationActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return InspirationFragment.newInstance(getIntent().getIntExtra("TypeId", 0));
    }
}
