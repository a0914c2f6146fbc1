package com.beldavex.mobile.checkout;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

/**
 * Hosts CardDetailsFragment with the current card, if any; the edited card goes back to the
 * caller.
 */
public class PaymentMethodEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, CardDetailsFragment.newInstance(
                    getIntent().getStringExtra("CardName"),
                    getIntent().getStringExtra("CardNumber"),
                    getIntent().getStringExtra("ExpiryMonth"),
                    getIntent().getStringExtra("ExpiryYear"),
                    getIntent().getStringExtra("CardCvc")));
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
