package com.beldavex.mobile.gifting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.d;
import com.beldavex.mobile.BeldavexActivity;
import com.beldavex.mobile.R;

import java.util.Calendar;

public class GiftingCalendarActivity extends BeldavexActivity implements com.andexert.calendarlistview.library.b_2 {
    private DayPickerView dayPicker;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_gifting_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().b(true);

        dayPicker = (DayPickerView) findViewById(R.id.pickerView);
        dayPicker.setController(this);
        // The "Date" extra preselects a day; with none passed, today is shown as selected.
        d.a_2 date = new d.a_2(getIntent().getLongExtra("Date", System.currentTimeMillis()));
        ((d) dayPicker.getAdapter()).b(date);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            setResult(RESULT_CANCELED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void a(d.b_2<d.a_2> callback) {
    }

    /**
     * The picker runs to the end of next year, counted from the device clock at call time.
     */
    @Override
    public int a() {
        return Calendar.getInstance().get(Calendar.YEAR) + 1;
    }

    /**
     * The month is zero-based, as Calendar.set expects. The time of day is kept from now, so the
     * result is that date at the current clock time.
     */
    @Override
    public void a(int year, int month, int day) {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(year, month, day);
        long selectedDate = selectedCal.getTimeInMillis();

        Intent data = new Intent();
        data.putExtra("Date", selectedDate);
        setResult(RESULT_OK, data);

        finish();
    }
}
