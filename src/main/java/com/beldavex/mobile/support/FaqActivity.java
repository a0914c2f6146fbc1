/*
 * Hosts FaqFragment through the framework fragment manager. Both the back key and the toolbar up
 * arrow step back through that manager's back stack before leaving.
 */
package com.beldavex.mobile.support;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class FaqActivity extends BaseActivity {

    /**
     * The framework FragmentManager, kept so back and up handling can inspect the same back stack
     * the FAQ fragment was added to.
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = getFragmentManager();
        // Added only on a fresh start, because after recreation the manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment, new FaqFragment());
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops one back stack entry when there is one and otherwise finishes, matching
            // onBackPressed.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
