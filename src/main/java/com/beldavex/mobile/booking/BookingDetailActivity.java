/*
 * Hosts BookingDetailFragment for one booking, passing it the BookingId and ShowRebookButton
 * extras and placing it under the tag "BookingDetailFragment". The same tag is used to find it
 * again when a permission result arrives, so the fragment can retry adding to the calendar.
 */
package com.beldavex.mobile.booking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class BookingDetailActivity extends BaseActivity {

    private int bookingId;
    private boolean showRebookButton;

    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.booking);

        try {
            // Missing extras default to id 0 and no rebook button.
            bookingId = getIntent().getIntExtra("BookingId", 0);
            showRebookButton = getIntent().getBooleanExtra("ShowRebookButton", false);

            if (savedInstanceState == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment, BookingDetailFragment.newInstance(bookingId, showRebookButton), "BookingDetailFragment");
                transaction.commit();
            }

        } catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Leaving through the up button plays no enter animation and uses
            // slide_down_decelerate as the exit animation.
            overridePendingTransition(0, R.anim.slide_down_decelerate);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 2 must match the code the calendar permission was requested with, and
            // any other code is ignored.
            case 2:
                // An empty grantResults array, as delivered for an interrupted request, is treated
                // as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The fragment is looked up by the tag given in onCreate, so the two tags must
                    // stay identical or this lookup finds nothing.
                    BookingDetailFragment fragment = (BookingDetailFragment) getSupportFragmentManager()
                            .findFragmentByTag("BookingDetailFragment");
                    fragment.retryCalendarAdd();
                }
                break;
        }
    }

}
