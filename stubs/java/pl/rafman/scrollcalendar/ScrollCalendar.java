// Stand-in for ScrollCalendar's ScrollCalendar view (calendar widget; a scrolling column of month grids).
package pl.rafman.scrollcalendar;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.rafman.scrollcalendar.contract.DateWatcher;
import pl.rafman.scrollcalendar.contract.OnDateClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lays out twelve month grids, from the current month on, in a vertical scroll; a day click tells
 * the listener and then recolours every day cell from the DateWatcher's states.
 */
public class ScrollCalendar extends ScrollView {
    private static final int MONTHS = 12;
    private static final int SELECTED_COLOR = 0xFFE0306E;

    private final List<TextView> dayViews = new ArrayList<>();
    private OnDateClickListener onDateClickListener;
    private DateWatcher dateWatcher;

    public ScrollCalendar(Context context) {
        this(context, null);
    }

    public ScrollCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout months = new LinearLayout(context);
        months.setOrientation(LinearLayout.VERTICAL);
        addView(months);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < MONTHS; i++) {
            addMonth(months, month);
            month.add(Calendar.MONTH, 1);
        }
        refresh();
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
    }

    public void setDateWatcher(DateWatcher watcher) {
        dateWatcher = watcher;
        refresh();
    }

    /** Asks the watcher again for the state of every day. */
    public void refresh() {
        for (TextView dayView : dayViews) {
            int[] date = (int[]) dayView.getTag();
            int state = dateWatcher != null ? dateWatcher.getStateForDate(date[0], date[1], date[2]) : DateWatcher.DEFAULT;
            dayView.setEnabled(state != DateWatcher.UNAVAILABLE);
            dayView.setTextColor(state == DateWatcher.UNAVAILABLE ? Color.LTGRAY
                    : state == DateWatcher.SELECTED ? Color.WHITE : Color.BLACK);
            dayView.setBackgroundColor(state == DateWatcher.SELECTED ? SELECTED_COLOR : Color.TRANSPARENT);
        }
    }

    private void addMonth(LinearLayout parent, Calendar month) {
        TextView title = new TextView(getContext());
        title.setText(DateFormat.format("MMMM yyyy", month));
        title.setGravity(Gravity.CENTER);
        parent.addView(title);

        int lead = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < (lead + days + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                parent.addView(week);
            }
            TextView dayView = new TextView(getContext());
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, 16, 0, 16);
            week.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (cell >= lead && cell < lead + days) {
                final int[] date = {month.get(Calendar.YEAR), month.get(Calendar.MONTH), cell - lead + 1};
                dayView.setText(String.valueOf(date[2]));
                dayView.setTag(date);
                dayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDateClickListener != null) {
                            onDateClickListener.onCalendarDayClicked(date[0], date[1], date[2]);
                        }
                        refresh();
                    }
                });
                dayViews.add(dayView);
            }
        }
    }
}
