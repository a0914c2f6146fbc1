/*
 * Hosts a day picker fragment under a toolbar whose Up button finishes the activity. The
 * MultipleSelection extra sets both the title (several dates or a single day) and the fragment's
 * selection mode. An optional Salon extra is parsed into a Salon and passed along with the
 * SelectedDates string.
 */
package com.beldavex.mobile.weave;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;

import org.json.JSONException;
import org.json.JSONObject;

public class WhenDayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_when_day);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int titleId = getIntent().getBooleanExtra("MultipleSelection", false) ?
                R.string.select_dates : R.string.select_a_day;

        getSupportActionBar().setTitle(getString(titleId));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The transaction is begun on every creation but committed only on the first, when
        // savedInstanceState is null.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Salon salon = null;

        String salonStr = getIntent().getStringExtra("Salon");

        // A missing, empty or unparsable Salon extra leaves salon null for the fragment.
        if (!TextUtils.isEmpty(salonStr)) {

            try {
                salon = new Salon(new JSONObject(salonStr));
            }
            catch (JSONException e) {}
        }

        // After recreation the restored fragment is kept and no new one is added.
        if (savedInstanceState == null) {
            ft.replace(R.id.fragment, WhenDayFragment.newInstance(salon,
                    getIntent().getBooleanExtra("MultipleSelection", false),
                    getIntent().getStringExtra("SelectedDates")));

            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up simply finishes the activity; any other item is left to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
