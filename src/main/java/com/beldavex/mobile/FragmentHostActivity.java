package com.beldavex.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONException;

/**
 * A screen that hosts one fragment, built from its intent's extras, under a toolbar with an up arrow
 * (layout activity_fragment). A screen whose extras can't be read closes.
 */
public abstract class FragmentHostActivity extends BaseActivity {

    protected abstract Fragment createFragment() throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            try {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.fragment, createFragment());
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
