package com.beldavex.mobile.reviews;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.api.Venue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts TriedAndTestedFragment for the venue ("Company") and its review ("Review"), both sent as
 * JSON.
 */
public class TriedAndTestedActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() throws JSONException {
        return TriedAndTestedFragment.newInstance(new Venue(new JSONObject(getIntent().getStringExtra("Company"))),
                new Review(new JSONObject(getIntent().getStringExtra("Review"))));
    }
}
