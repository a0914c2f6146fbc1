// Stand-in for ScrollCalendar's DateWatcher (calendar widget; not available here).
package pl.rafman.scrollcalendar.contract;

public interface DateWatcher {
    /** A day that can be picked. */
    int DEFAULT = 0;
    /** A day that can't be picked; its cell is disabled. */
    int UNAVAILABLE = 3;
    /** A picked day. */
    int SELECTED = 4;

    /** Returns one of the states above; the month is zero-based. */
    int getStateForDate(int year, int month, int day);
}
