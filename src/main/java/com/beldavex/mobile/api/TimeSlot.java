/*
 * Availability window in epoch milliseconds, kept in step with its JSON form: each setter updates
 * its field and writes the matching key. The no-arg constructor therefore produces JSON with id,
 * from_time, to_time and all_day. The static helpers turn a search filter's Date choice into
 * request arguments, with each chosen day becoming a 06:00 to 22:00 local range.
 */
package com.beldavex.mobile.api;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a service duration time item.
 */
public class TimeSlot {

    /**
     * Underlying JSON object from the API.
     */
    private JSONObject json;

    /**
     * Identifier used for this mainly for the key identification from set objects.
     */
    private int id;

    /**
     * When this time slot starts
     */
    private long fromTime;

    /**
     * When this time slot ends
     */
    private long toTime;

    /**
     * Option for defining this service as full day
     */
    private boolean allDay;

    public TimeSlot(JSONObject json) {
        this.json = json;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            // The current epoch second is the fallback used only when the JSON has no id, so two
            // such slots made in the same second share an id and compare equal.
            id = (int) (System.currentTimeMillis() / 1000);
            id = json.optInt("id", id);

            allDay = this.json.optBoolean("all_day");

            // A missing or unparsable from_time throws into the catch and leaves both times at 0;
            // if only to_time fails, fromTime is kept.
            Calendar dateTime = Calendar.getInstance();
            dateTime.setTime(formatter.parse(this.json.optString("from_time")));
            fromTime = dateTime.getTimeInMillis();

            dateTime.setTime(formatter.parse(this.json.optString("to_time")));
            toTime = dateTime.getTimeInMillis();
        } catch(Exception e) {
            // do nothing
        }
    }

    /**
     * Default slot for today, 07:00 to 22:00 in the device time zone, with minutes and seconds
     * zeroed but milliseconds left from the current time.
     */
    public TimeSlot() {
        // set initial id to current time stamp
        id = (int) (System.currentTimeMillis() / 1000);

        // provide default values
        json = new JSONObject();
        try {
            json.put("id", id);
            setAllDay(false);

            Calendar dateTime = Calendar.getInstance();
            dateTime.set(Calendar.HOUR_OF_DAY, 7);
            dateTime.set(Calendar.MINUTE, 0);
            dateTime.set(Calendar.SECOND, 0);
            setFromTime(dateTime.getTimeInMillis());

            // The same calendar is reused, so the end keeps the start's date and only the hour
            // changes.
            dateTime.set(Calendar.HOUR_OF_DAY, 22);
            setToTime(dateTime.getTimeInMillis());
        } catch(JSONException e) {
            // do nothing
        }
    }

    public long getFromTime() {
        return fromTime;
    }

    /**
     * The stored string stops at seconds, so a time read back from JSON can differ from this field
     * by under a second.
     */
    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
        try {
            final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            json.put("from_time", DATE_FORMATTER.format(fromTime));
        } catch(Exception e) {
            // do nothing
        }
    }

    public long getToTime() {
        return toTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
        try {
            final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            json.put("to_time", DATE_FORMATTER.format(toTime));
        } catch(Exception e) {
            // do nothing
        }
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the id alone, matching hashCode, so slots with different times but the
        // same id count as one in sets.
        return id == ((TimeSlot)o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
        try {
            json.put("all_day", allDay);
        } catch(JSONException e) {
            // do nothing
        }
    }

    /**
     * Returns two strings for the given day, 06:00 then 22:00 local time, after minutes, seconds
     * and milliseconds are cleared; addDateFilter relies on this from/to order.
     */
    public static List<String> buildDayRange(long dateMillis) {
        List<String> dateRange = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sssZ");
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(dateMillis);

        // clean up the date time
        dateTime.set(Calendar.MINUTE, 0);
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);

        dateTime.set(Calendar.HOUR_OF_DAY, 6);
        dateRange.add(formatter.format(dateTime.getTime()));

        dateTime.set(Calendar.HOUR_OF_DAY, 22);
        dateRange.add(formatter.format(dateTime.getTime()));

        return dateRange;
    }

    /**
     * Adds nothing when Date is empty or unrecognised. custom uses each timestamp in CustomDates,
     * today and tomorrow add one day, weekend adds two, and week adds seven days starting with
     * today, so its keys run from times[0] to times[6].
     */
    public static void addDateFilter(Map<String, String> args, JSONObject filters) {
        try {
            String dateFilter = filters.optString("Date");
            if (!TextUtils.isEmpty(dateFilter)) {
                List<String> dateRange = new ArrayList<>();

                if (dateFilter.equals("custom")) {
                    JSONArray customDates = filters.optJSONArray("CustomDates");
                    if (customDates != null && customDates.length() > 0) {
                        for (int i = 0; i < customDates.length(); i++) {
                            // getLong throws on a non-numeric entry, which skips the whole filter
                            // through the catch before any args are written.
                            dateRange.addAll(buildDayRange(customDates.getLong(i)));
                        }
                    }
                } else if (dateFilter.equals("today")) {
                    dateRange.addAll(buildDayRange(System.currentTimeMillis()));
                } else if (dateFilter.equals("tomorrow")) {
                    dateRange.addAll(buildDayRange(System.currentTimeMillis() + (24 * 60 * 60 * 1000)));
                } else if (dateFilter.equals("weekend")) {
                    Calendar dateTime = Calendar.getInstance();
                    dateTime.setTimeInMillis(System.currentTimeMillis());

                    // Moves to Saturday within the current calendar week, which can be in the past
                    // depending on the locale's first day of week, and then to the Sunday after it.
                    dateTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    dateRange.addAll(buildDayRange(dateTime.getTimeInMillis()));

                    dateTime.add(Calendar.DAY_OF_MONTH, 1);
                    dateRange.addAll(buildDayRange(dateTime.getTimeInMillis()));
                } else if (dateFilter.equals("week")) {
                    for(int i=0; i<7; i++) {
                        dateRange.addAll(buildDayRange(System.currentTimeMillis() + (24 * 60 * 60 * 1000) * i));
                    }
                }

                // populate args to be sent in request
                if (!dateRange.isEmpty()) {
                    // Each day contributes two strings, so i steps by 2 while j counts days. For
                    // example, three custom dates give six strings and keys times[0] to times[2],
                    // each with all_day "0".
                    int j = 0;
                    for(int i = 0; i< dateRange.size(); i+=2) {
                        args.put(String.format("times[%d][from_time]", j), dateRange.get(i));
                        args.put(String.format("times[%d][to_time]", j), dateRange.get(i + 1));
                        args.put(String.format("times[%d][all_day]", j), "0");
                        j++;
                    }
                }
            }
        } catch(JSONException e) {
            // do nothing
        }
    }
}
