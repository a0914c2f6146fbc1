/*
 * Hosts the weave fragment under a toolbar whose Up button finishes the activity. It parses the
 * optional Filters extra into JSON and picks the title from the Context extra: instant book, or
 * the cached category named by the filter's CategoryId. On first creation only, it hands the
 * filters, the hero image URL and the context to WeaveFragment.newInstance.
 */
package com.beldavex.mobile.weave;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Category;

import org.json.JSONObject;

public class WeaveActivity extends BaseActivity {

    private Toolbar toolbar;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weave);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        JSONObject filters = null;

        String filtersExtra = getIntent().getStringExtra("Filters");

        // A missing, empty or unparsable extra leaves filters null, and null is passed on to the
        // fragment unchanged.
        if (!TextUtils.isEmpty(filtersExtra)) {
            try {
                filters = new JSONObject(filtersExtra);
            } catch (Exception e) {}
        }

        // 1: instant book, 0: category search
        int searchContext = getIntent().getIntExtra("Context", 1);

        // Context defaults to 1 when absent, so an intent without it gets the instant book title.
        if (searchContext == 1) {
            setTitle(R.string.instant_book);
        }
        else if (searchContext == 0 && filters != null) {
            // optInt returns 0 when CategoryId is absent or not a number. If the cache has no
            // category for the id, the title is left as it was.
            Category c = CachedApi.getCategory(filters.optInt("CategoryId"));
            if (c != null) {
                setTitle(c.getName());
            }
        }

        fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment, so no second one
        // is added.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.replace(R.id.fragment, WeaveFragment.newInstance(filters, getIntent().getStringExtra("HeroImageUrl"), searchContext));

            ft.commit();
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
