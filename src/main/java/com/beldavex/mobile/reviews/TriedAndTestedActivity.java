package com.beldavex.mobile.reviews;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Venue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts TriedAndTestedFragment for the venue ("Company") and its review ("Review"), both sent as
 * JSON.
 */
public class TriedAndTestedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            try {
                Venue venue = new Venue(new JSONObject(getIntent().getStringExtra("Company")));
                Review review = new Review(new JSONObject(getIntent().getStringExtra("Review")));

                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.fragment, TriedAndTestedFragment.newInstance(venue, review));
                t.commit();
            } catch (JSONException e) {
                finish();
            }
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
