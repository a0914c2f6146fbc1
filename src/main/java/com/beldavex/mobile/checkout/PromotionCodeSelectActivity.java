package com.beldavex.mobile.checkout;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

/**
 * Hosts PromotionCodeSelectFragment; the chosen code goes back to the caller as "Data".
 */
public class PromotionCodeSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, PromotionCodeSelectFragment.newInstance(
                    getIntent().getStringExtra("PromotionCodes"),
                    getIntent().getIntExtra("ResponseId", 0),
                    getIntent().getIntExtra("AvailabilityId", 0),
                    getIntent().getIntExtra("ServiceId", 0),
                    getIntent().getIntExtra("SelectedCodeId", 0)));
            t.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
