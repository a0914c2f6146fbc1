// Stand-in for CalendarUtils.isSameDay (calendar helper of unknown origin; not available here).
package com.calendar.util;

import java.util.Calendar;

public final class CalendarUtils {
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
