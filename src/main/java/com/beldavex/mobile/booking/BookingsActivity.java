/*
 * Shows one list of bookings, either upcoming or past as chosen by the IsHistory extra. It places
 * a BookingsFragment built from the extras in R.id.fragment and sets the toolbar title to match
 * the mode.
 */
package com.beldavex.mobile.booking;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

public class BookingsActivity extends BaseActivity {

    private FragmentManager fragmentManager;

    private Toolbar toolbar;

    private boolean isHistory;
    private int bookingId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isHistory = getIntent().getBooleanExtra("IsHistory", false);
        // A BookingId above 0 makes BookingsFragment open that booking's detail once its list
        // loads, while the default of 0 opens nothing.
        bookingId = getIntent().getIntExtra("BookingId", 0);

        // History screens get the booking-history title, and every other screen gets the
        // booking-list title.
        int titleResId = isHistory ? R.string.title_activity_booking_history :
                R.string.title_activity_booking_list;
        getSupportActionBar().setTitle(titleResId);

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment, BookingsFragment.newInstance(bookingId, isHistory));
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this activity and plays no custom transition.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
