package com.beldavex.mobile.product;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

/**
 * Hosts ProductDetailFragment for the "ProductId" extra. "BookingId", "service" (the service JSON)
 * and "Date" are optional; with a service the fragment returns RESULT_OK with the "ProductId".
 */
public class ProductDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, ProductDetailFragment.newInstance(getIntent().getIntExtra("ProductId", 0),
                    getIntent().getIntExtra("BookingId", 0), getIntent().getStringExtra("service"),
                    getIntent().getStringExtra("Date")));
            t.commit();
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
