// Stand-in for CalendarListview's SimpleMonthAdapter (calendar widget; months from now to the controller's last year).
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class SimpleMonthAdapter extends BaseAdapter {
    private static final int SELECTED_COLOR = 0xFFE0306E;

    private final Context context;
    private final DatePickerController controller;
    private final Calendar firstMonth;
    private final CalendarDay today;
    private final SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        this.context = context;
        this.controller = controller;
        firstMonth = Calendar.getInstance();
        today = new CalendarDay(firstMonth.getTimeInMillis());
        firstMonth.set(today.year, today.month, 1, 0, 0, 0);
    }

    public void setSelectedDay(CalendarDay day) {
        selectedDays.setFirst(day);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return Math.max(1, (controller.getMaxYear() - today.year) * 12 + 12 - today.month);
    }

    @Override
    public Calendar getItem(int position) {
        Calendar month = (Calendar) firstMonth.clone();
        month.add(Calendar.MONTH, position);
        return month;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Calendar month = getItem(position);
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(DateFormat.format("MMMM yyyy", month));
        title.setGravity(Gravity.CENTER);
        view.addView(title);

        int lead = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < (lead + days + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(context);
                view.addView(week);
            }
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, 16, 0, 16);
            week.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (cell >= lead && cell < lead + days) {
                bindDay(dayView, new CalendarDay(month.get(Calendar.YEAR), month.get(Calendar.MONTH), cell - lead + 1));
            }
        }
        return view;
    }

    private void bindDay(TextView dayView, final CalendarDay day) {
        dayView.setText(String.valueOf(day.day));
        boolean past = day.compareTo(today) < 0;
        boolean selected = day.equals(selectedDays.getFirst());
        dayView.setEnabled(!past);
        dayView.setTextColor(past ? Color.LTGRAY : selected ? Color.WHITE : Color.BLACK);
        dayView.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only sets the first selected day and reports onDayOfMonthSelected;
                // unlike the library's adapter, this one never records a range end and never calls
                // onDateRangeSelected.
                setSelectedDay(day);
                controller.onDayOfMonthSelected(day.year, day.month, day.day);
            }
        });
    }

    public static class CalendarDay implements Comparable<CalendarDay> {
        final int year;
        final int month;
        final int day;

        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public int compareTo(CalendarDay other) {
            return (year * 12 + month) * 32 + day - ((other.year * 12 + other.month) * 32 + other.day);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CalendarDay && compareTo((CalendarDay) o) == 0;
        }

        @Override
        public int hashCode() {
            return (year * 12 + month) * 32 + day;
        }
    }

    public static class SelectedDays<K> {
        private K first;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }
    }
}
