/*
 * Hosts a SalonSuggestFragment and receives the salon name it submits through the SuggestListener
 * callback. The name is sent to the API on a background thread together with the selected region
 * and the category id taken from the launch intent. On success the confirmation screen opens and
 * this one closes; on any failure this screen just closes without a message.
 */
package com.beldavex.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SuggestSalonActivity extends BaseActivity implements SalonSuggestFragment.SuggestListener {
    /**
     * Category for the suggestion, taken from the "CategoryId" intent extra, or 0 when the extra
     * is absent.
     */
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salon_suggest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.suggest_salon);

        categoryId = getIntent().getIntExtra("CategoryId", 0);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would give two.
        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.fragment, SalonSuggestFragment.newInstance());
            t.commit();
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

    @Override
    public void submit(String salonName) {
        // The salon name goes in as the task's only parameter and is read back as params[0].
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String[] params) {
                // Any failure, including a missing selected region, makes the result false, so
                // the confirmation screen appears only when the suggestion was sent.
                try {
                    getApiClient().suggestCompany(AppUtils.getSelectedRegion().getId(), categoryId, params[0]);
                } catch(Exception e) {
                    // the suggestion was not sent
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Both branches finish this screen; on success the confirmation activity is
                // started first.
                if(aBoolean) {
                    Intent intent = new Intent(SuggestSalonActivity.this, SuggestSalonConfirmationActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        }.execute(salonName);
    }
}
