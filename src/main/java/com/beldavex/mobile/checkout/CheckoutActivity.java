/*
 * Hosts the checkout screen and picks its fragment from the launching intent's extras.
 * Availability plus Service JSON builds an appointment checkout, and Product plus Booking strings
 * builds a product checkout. Any other intent closes the activity at once. The fragment is
 * committed only on first creation.
 */
package com.beldavex.mobile.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.purchase);

        Fragment f = null;

        // A JSONException from either parse leaves this block before the fragment is committed or
        // finish is called.
        try {
            Intent intent = getIntent();
            // Both extras of a pair are required; for example, an intent with Availability but no
            // Service falls through to finish.
            if (intent.hasExtra("Availability") && intent.hasExtra("Service")) {
                f = CheckoutFragment.newAvailabilityInstance(
                        new Availability(new JSONObject(intent.getStringExtra("Availability"))),
                        new Service(new JSONObject(intent.getStringExtra("Service"))));
            }
            else if (intent.hasExtra("Product") && intent.hasExtra("Booking")) {
                f = CheckoutFragment.newProductInstance(intent.getStringExtra("Product"),
                                                        intent.getStringExtra("Booking"));
            }

            if (f != null) {
                // With saved state, the fragment manager has already restored the earlier
                // fragment, and replacing it would discard that fragment's state.
                if (b == null) {
                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    t.replace(R.id.fragment, f);
                    t.commit();
                }
            }
            else {
                finish();
            }
        }
        catch (JSONException ignore) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
