package com.beldavex.mobile.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Voucher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts PromotionCodeDetailFragment for the voucher sent as JSON in the "PromotionCode" extra. A
 * deep link to a code the user doesn't hold arrives without that extra; the promotions list is
 * shown instead.
 */
public class PromotionCodeDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Fragment fragment;
            try {
                String promotionCode = getIntent().getStringExtra("PromotionCode");
                fragment = promotionCode == null ? PromotionsFragment.newInstance()
                        : PromotionCodeDetailFragment.newInstance(new Voucher(new JSONObject(promotionCode)));
            } catch (JSONException e) {
                fragment = PromotionsFragment.newInstance();
            }

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, fragment);
            t.commit();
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
