/*
 * A calendar screen for picking one or more days. Chosen days are kept as millisecond values of
 * local midnight. dayState classifies each day for the calendar as 4 for selected, 3 for not
 * pickable and 0 for free, and checks the salon's zone and availability when a salon was given. In
 * single mode, tapping a free or already-selected day returns at once; in multiple mode, taps
 * toggle days and the save button returns them. The selection survives recreation through saved
 * state and comes back as a "SelectedDates" JSON array string, or as "Clear" when it is empty.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rafman.scrollcalendar.ScrollCalendar;
import pl.rafman.scrollcalendar.contract.DateWatcher;
import pl.rafman.scrollcalendar.contract.OnDateClickListener;

public class WhenDayFragment extends BaseFragment {

    private Salon salon;
    private boolean multipleSelection;
    /**
     * Keys are midnight in the device's default zone, built the same way by the click handler and
     * by dayState's first check, so lookups match.
     */
    private Set<Long> selectedDates;

    private Button saveButton;
    private View saveButtonParent;
    private ScrollCalendar calendar;

    public WhenDayFragment() {
        // Created in the constructor so onCreate can fill it from the arguments or the saved
        // state.
        selectedDates = new HashSet<>();
    }

    @SuppressWarnings("All")
    public static Fragment newInstance(Salon salon, boolean multiple, String dates) {
        Fragment fragment = new WhenDayFragment();

        Bundle args = new Bundle();
        if (salon != null) {
            // Without a "Salon" argument, dayState skips the zone and availability checks.
            args.putString("Salon", salon.getJson().toString());
        }
        args.putBoolean("MultipleSelection", multiple);
        if (!TextUtils.isEmpty(dates)) {
            args.putString("SelectedDates", dates);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("All")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle bundle = getArguments();

            if (bundle.containsKey("Salon")) {
                salon = new Salon(new JSONObject(bundle.getString("Salon")));
            }
            multipleSelection = bundle.getBoolean("MultipleSelection");
            // A recreated screen takes the days tapped before, not the given ones.
            Bundle dates = savedInstanceState != null ? savedInstanceState : bundle;
            if (dates.containsKey("SelectedDates")) {
                JSONArray jsonSelectedDates = new JSONArray(dates.getString("SelectedDates"));
                for (int i = 0; i < jsonSelectedDates.length(); i++) {
                    selectedDates.add(jsonSelectedDates.getLong(i));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved in the same JSON array string form as the argument, so onCreate reads either
        // source the same way.
        outState.putString("SelectedDates", new JSONArray(selectedDates).toString());
    }

    // 4 marks a selected day, 3 a day that can't be picked, 0 a free day.
    private int dayState(int year, int month, int dayOfMonth) {
        Calendar selection = Calendar.getInstance();
        selection.set(year, month, dayOfMonth, 0, 0, 0);
        selection.set(Calendar.MILLISECOND, 0);

        // The selected check comes first, so a chosen day shows as 4 even if it would now count as
        // past or unavailable.
        if (selectedDates.contains(selection.getTimeInMillis())) {
            return 4;
        }

        Calendar today = Calendar.getInstance();
        Calendar selectedDay = Calendar.getInstance();
        // With a salon, both today and the tapped day are measured in the salon's zone.
        if (salon != null) {
            selectedDay.setTimeZone(TimeZone.getTimeZone(salon.getTimezone()));
            today.setTimeZone(TimeZone.getTimeZone(salon.getTimezone()));
        }
        // Resetting today's own fields to midnight gives a value that compares directly with the
        // day's midnight.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        selectedDay.set(year, month, dayOfMonth, 0, 0, 0);
        selectedDay.set(Calendar.MILLISECOND, 0);

        // Only earlier days return 3; today has equal millis, so it stays pickable.
        if (selectedDay.getTimeInMillis() < today.getTimeInMillis()) {
            return 3;
        }

        if (salon != null) {
            // The salon is asked about the day's midnight in its own zone.
            if (!salon.isAvailableAt(selectedDay.getTimeInMillis())) {
                return 3;
            }
        }

        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_when_day, container, false);

        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    returnSelection();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        saveButtonParent = view.findViewById(R.id.save_button_parent);
        // Single mode returns on a tap, so the save button is hidden.
        if (!multipleSelection) {
            saveButtonParent.setVisibility(View.GONE);
        }

        calendar = view.findViewById(R.id.calendar);
        calendar.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onCalendarDayClicked(int year, int month, int day) {
                Calendar selectedDay = Calendar.getInstance();
                selectedDay.set(year, month, day, 0, 0, 0);
                selectedDay.set(Calendar.MILLISECOND, 0);
                // Built the same way as dayState's lookup key, so add, remove and contains all
                // agree.
                Long selectedMillis = selectedDay.getTimeInMillis();

                int state = dayState(year, month, day);

                if (multipleSelection) {
                    // In multiple mode a chosen day can always be removed, but only a free day can
                    // be added, so taps on days marked 3 do nothing.
                    if (selectedDates.contains(selectedMillis)) {
                        selectedDates.remove(selectedMillis);
                    } else {
                        if (state == 0) {
                            selectedDates.add(selectedMillis);
                        }
                    }
                } else {
                    // Tapping the day already chosen returns the selection unchanged; a free day
                    // replaces the selection and returns it; days marked 3 are ignored.
                    if (state == 4) {
                        returnSelection();
                    } else {
                        if (state == 0) {
                            selectedDates.clear();
                            selectedDates.add(selectedMillis);

                            returnSelection();
                        }
                    }
                }
            }
        });
        calendar.setDateWatcher(new DateWatcher() {
            @Override
            public int getStateForDate(int year, int month, int day) {
                // The calendar asks for each day's state through this watcher when it draws.
                return dayState(year, month, day);
            }
        });

        return view;
    }

    private void returnSelection() {
        Intent intent = new Intent();

        // Each selected millis value goes into the array in the set's iteration order, which
        // HashSet does not define; an empty set sends "Clear" instead.
        if (selectedDates.size() > 0) {
            JSONArray selectedDatesJson = new JSONArray();
            for (Long selectedDate : selectedDates) {
                selectedDatesJson.put(selectedDate);
            }
            intent.putExtra("SelectedDates", selectedDatesJson.toString());
        } else {
            intent.putExtra("Clear", true);
        }

        // The result is set before finish so the calling activity receives it.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        new WarmUpTask().execute(new WhenDayFragment[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.weave_filter_options, menu);

        // Reset only matters when selections build up, so it is hidden in single mode.
        if (!multipleSelection) {
            menu.findItem(R.id.menu_reset).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset) {
            selectedDates.clear();
            // Refreshing redraws the calendar, and through the watcher each day is marked again
            // from the now empty set.
            calendar.refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getScreenName() {
        return "WhenDay";
    }

    static class WarmUpTask extends AsyncTask {

        @Override
        protected java.lang.Object doInBackground(java.lang.Object[] objects) {
            return runCheck((WhenDayFragment[]) objects);
        }

        protected Boolean runCheck(WhenDayFragment... fragments) {

            try {
                WhenDayFragment fragment = fragments[0];

                return true;
            } catch (Exception ex) {
            }
            return false;
        }
    }
}
