/*
 * Hosts a company's reviews list in a SalonReviewsFragment under a toolbar with an up arrow. With
 * a CompanyId extra, it fetches the company in the background and hands its JSON to the fragment.
 * Otherwise, on first creation only, it passes the Company extra string straight through. Back and
 * up both close the screen with a slide-right transition.
 */
package com.beldavex.mobile.reviews;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Venue;

public class ReviewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // CompanyId wins over Company when both are present, and this fetch runs on every
            // creation, including recreation, since this branch does not check savedInstanceState.
            if(getIntent().hasExtra("CompanyId")) {
                new AsyncTask<Void, Void, Venue>() {
                    @Override
                    protected Venue doInBackground(Void... voids) {
                        try {
                            // A missing extra is read as 0, and an ApiException yields null, so no
                            // fragment is added.
                            return getApiClient().getCompany(getIntent().getIntExtra("CompanyId", 0));
                        } catch(ApiException e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Venue venue) {
                        // The fragment is added only after the fetch, so the container is empty
                        // until then. The screen may have been saved or closed by now, and then
                        // the commit is dropped rather than thrown.
                        if(venue != null) {
                            //pass along venue json
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                            fragmentTransaction.replace(R.id.reviews_fragment,
                                    SalonReviewsFragment.newInstance(venue.getJson().toString()));
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                }.execute();
            } else if (savedInstanceState == null) {
                //create new reviews fragment
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // On recreation the fragment manager restores the earlier fragment, which is why
                // this replace runs only when savedInstanceState is null.
                fragmentTransaction.replace(R.id.reviews_fragment,
                        SalonReviewsFragment.newInstance(getIntent().getStringExtra("Company")));
                // A plain commit works here because onCreate runs before any state is saved.
                fragmentTransaction.commit();
            }
        } catch(Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up behaves like Back, and after the break the call still goes on to the superclass.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
