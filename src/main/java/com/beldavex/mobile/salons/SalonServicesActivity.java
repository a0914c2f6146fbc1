/*
 * Shows a salon's services list. The salon arrives as a JSON string in the "Company" extra and is
 * handed, with the "IsPopular" and "IsVip" flags, to a ServicesFragment added on first creation
 * only. Back and up both finish with the same slide-right animation.
 */
package com.beldavex.mobile.salons;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;

import org.json.JSONException;
import org.json.JSONObject;

public class SalonServicesActivity extends BaseActivity {

    private Salon salon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salon_services);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            boolean popular = getIntent().getBooleanExtra("IsPopular", false);
            boolean vip = getIntent().getBooleanExtra("IsVip", false);
            // IsPopular wins when both flags are set. With neither flag, the action bar keeps its
            // default title.
            if (popular) {
                getSupportActionBar().setTitle(R.string.most_popular_services);
            } else if (vip) {
                getSupportActionBar().setTitle(R.string.vip_selections);
            }
            // If the JSON or the Salon built from it fails to parse, the catch skips the fragment
            // add and the container stays empty.
            salon = new Salon(new JSONObject(getIntent().getStringExtra("Company")));
            if (savedInstanceState == null) {
                FragmentTransaction fragment = getSupportFragmentManager().beginTransaction();
                fragment.add(R.id.fragment, ServicesFragment.newInstance(salon, popular, vip));
                fragment.commit();
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish, so it sets this activity's exit transition.
        overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
