/*
 * Shows a day picker preselected from the "Date" extra in epoch millis and returns the tapped day
 * as a "Date" extra with RESULT_OK. Back and up navigation close it with RESULT_CANCELED. The
 * activity is the picker's controller, so the picker asks it for the year limit and reports
 * selections to it.
 */
package com.beldavex.mobile.gifting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import java.util.Calendar;

public class GiftingCalendarActivity extends BaseActivity implements DatePickerController {
    private DayPickerView dayPicker;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_gifting_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dayPicker = (DayPickerView) findViewById(R.id.pickerView);
        dayPicker.setController(this);
        // A missing "Date" extra falls back to the current time, so today is preselected.
        SimpleMonthAdapter.CalendarDay date = new SimpleMonthAdapter.CalendarDay(getIntent().getLongExtra("Date", System.currentTimeMillis()));
        ((SimpleMonthAdapter) dayPicker.getAdapter()).setSelectedDay(date);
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

    /**
     * Range selections are ignored; only a single-day tap produces a result.
     */
    @Override
    public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> callback) {
    }

    @Override
    public int getMaxYear() {
        // If the current year is Y, days can be chosen up to the end of year Y + 1.
        return Calendar.getInstance().get(Calendar.YEAR) + 1;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        Calendar selectedCal = Calendar.getInstance();
        // The Calendar keeps the current time of day from getInstance, so the returned millis is
        // the chosen day at the present clock time; the month is handed to Calendar unchanged,
        // which reads it as zero-based.
        selectedCal.set(year, month, day);
        long selectedDate = selectedCal.getTimeInMillis();

        Intent data = new Intent();
        data.putExtra("Date", selectedDate);
        setResult(RESULT_OK, data);

        finish();
    }
}
