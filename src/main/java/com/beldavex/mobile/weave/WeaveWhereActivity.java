package com.beldavex.mobile.weave;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts WeaveWhereFragment for the caller's "Filters"; the fragment adds the weave_filter_options
 * menu and returns Suburbs / Salons or Clear.
 */
public class WeaveWhereActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() throws JSONException {
        return WeaveWhereFragment.newInstance(new JSONObject(getIntent().getStringExtra("Filters")));
    }
}
