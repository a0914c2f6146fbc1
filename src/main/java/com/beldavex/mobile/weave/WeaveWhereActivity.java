package com.beldavex.mobile.weave;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts WeaveWhereFragment for the caller's "Filters"; the fragment adds the weave_filter_options
 * menu and returns Suburbs / Salons or Clear.
 */
public class WeaveWhereActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "Filters" must be valid JSON, otherwise the fragment is never added.
        if (savedInstanceState == null) {
            try {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.fragment, WeaveWhereFragment.newInstance(new JSONObject(getIntent().getStringExtra("Filters"))));
                t.commit();
            } catch (JSONException ignored) {}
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
