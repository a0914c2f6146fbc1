package com.beldavex.mobile.product;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

/**
 * Hosts ProductDetailFragment for the "ProductId" extra. "BookingId", "service" (the service JSON)
 * and "Date" are optional; with a service the fragment returns RESULT_OK with the "ProductId".
 */
public class ProductDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return ProductDetailFragment.newInstance(getIntent().getIntExtra("ProductId", 0),
                getIntent().getIntExtra("BookingId", 0), getIntent().getStringExtra("service"),
                getIntent().getStringExtra("Date"));
    }
}
