// Stand-in for ScrollCalendar's OnDateClickListener (calendar widget; not available here).
package pl.rafman.scrollcalendar.contract;

public interface OnDateClickListener {
    /** The month is zero-based, as in java.util.Calendar. */
    void onCalendarDayClicked(int year, int month, int day);
}
