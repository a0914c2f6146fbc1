/*
 * Hosts the stylist detail screen. It sets up the toolbar with an up arrow, places a
 * StylistFragment built from the intent's "StylistId" extra into the fragment container, and
 * finishes when up is pressed.
 */
package com.beldavex.mobile.stylist;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class StylistActivity extends BaseActivity {

    public StylistActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stylist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and replacing it again would rebuild it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, StylistFragment.newInstance(getIntent().getIntExtra("StylistId", 0)));
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
