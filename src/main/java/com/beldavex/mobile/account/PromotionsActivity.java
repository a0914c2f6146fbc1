package com.beldavex.mobile.account;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts PromotionsFragment, the list of the user's promotion codes.
 */
public class PromotionsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return PromotionsFragment.newInstance();
    }
}
