/*
 * Sets up the toolbar, then wires four buttons through link so that each click opens its screen on
 * top of this one. The up arrow finishes this screen and returns to whatever launched it.
 */
package com.beldavex.mobile.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

/**
 * The account hub: one button each for the profile, promotion codes, VIP status and Beldavex
 * Dollars screens.
 */
public class MyAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.my_account);

        link(R.id.profile_button, ProfileActivity.class);
        link(R.id.promotions_button, PromotionsActivity.class);
        link(R.id.vip_status_button, VipStatusActivity.class);
        link(R.id.beldavex_dollars_button, BeldavexDollarsActivity.class);
    }

    /**
     * activityClass is final so the anonymous listener can capture it; a buttonId missing from
     * activity_my_account gives null here and throws on setOnClickListener.
     */
    private void link(int buttonId, final Class<?> activityClass) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyAccountActivity.this, activityClass));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the toolbar's up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
