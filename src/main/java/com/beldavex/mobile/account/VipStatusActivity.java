package com.beldavex.mobile.account;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts VipStatusFragment, the user's VIP progress or status.
 */
public class VipStatusActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return VipStatusFragment.newInstance();
    }
}
