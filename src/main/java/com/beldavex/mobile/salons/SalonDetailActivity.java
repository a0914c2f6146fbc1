/*
 * Hosts the salon detail screen for the "SalonId" extra and adds a share action. The detail
 * content is a SalonDetailFragment, placed only on first creation. The toolbar's share item starts
 * an AsyncTask that fetches the company from the API off the main thread and wraps it in a Salon.
 * Then, on the main thread, it builds Branch link content, records an analytics event and opens
 * Branch's share sheet with preferred channels. A failed fetch ends the task with no share sheet.
 */
package com.beldavex.mobile.salons;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.model.Salon;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SalonDetailActivity extends BaseActivity {

    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    private int salonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salon_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.salon);
        // The id defaults to 0 when the extra is absent. The same id is given to the fragment and
        // later used for the share fetch.
        salonId = getIntent().getIntExtra("SalonId", 0);
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // placed only here. The "menu" extra defaults to false.
        if (savedInstanceState == null) {
            FragmentTransaction fragment = fragmentManager.beginTransaction();
            fragment.replace(R.id.fragment, SalonDetailFragment.newInstance(salonId, getIntent().getBooleanExtra("menu", false)));
            fragment.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salon_detail_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow enabled in onCreate, just finishes rather than navigating to a parent
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            shareSalon();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareSalon() {
        // A new task fetches fresh data on every share tap. salon is written on the background
        // thread and read in onPostExecute, which AsyncTask runs after doInBackground returns.
        new AsyncTask<Void, Void, Boolean>() {

            private Salon salon;

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadSalon(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                share(success);
            }

            // Only ApiException is caught and turned into false. The JSON from getCompany goes
            // straight into the Salon constructor.
            protected Boolean loadSalon(Void... params) {
                try {
                    salon = new Salon(getApiClient().getCompany(salonId).getJson());
                    return salon != null;
                } catch (ApiException e) {
                    return false;
                }
            }

            protected void share(Boolean success) {
                // When the fetch failed, nothing is shown to the user.
                if (success) {
                    JSONObject content = new JSONObject();
                    try {
                        content.put("path", "company");
                        content.put("company_id", "" + salon.getId());
                        content.put("$og_title", salon.getName());
                        // The trimmed description is used if it is non-empty. Empty or
                        // whitespace-only text falls back to the tried_and_tested_salon string;
                        // for example, "  " trims to "" and takes the fallback.
                        String salonDescription = salon.getDescription().trim();
                        content.put("$og_description", TextUtils.isEmpty(salonDescription) ? getString(R.string.tried_and_tested_salon) : salonDescription);
                        content.put("$og_image_url", "https://www.salonapp.example/css/frontend/img/logo-300w.png");
                    } catch (JSONException e) {
                    }
                    // The event is tracked before the share sheet opens, so it counts share taps,
                    // not completed shares.
                    trackEvent("Salon - Share", salon.getAnalyticsProperties());
                    new Branch.ShareLinkBuilder(SalonDetailActivity.this, content)
                            .setSubject("Sharing")
                            .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                            .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                            .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                            .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                            .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                            .setMessage("Check out this place on Salon Finder!")
                            .setDefaultURL("https://play.google.com/store/apps/details?id=YOUR_APP_ID")
                            .setCallback(new Branch.BranchLinkShareListener() {
                                @Override
                                public void onShareLinkDialogLaunched() {
                                }

                                @Override
                                public void onChannelSelected(String channel) {
                                }

                                @Override
                                public void onLinkShareResponse(String channel, String linkData, BranchError ex) {
                                }

                                @Override
                                public void onShareLinkDialogDismissed() {
                                }
                            })
                            .shareLink();
                }
            }

        }.execute();
    }

}
