/*
 * Counts the salons that match the current filters and shows the count on the result button, on a
 * filter screen without the time, salon and category groups. scheduleLoad posts loadRunnable on
 * handler5, either immediately or after the caller's delay. The runnable starts a SalonLoader only
 * when none is in flight and otherwise re-checks every 500 ms. The loader turns region, suburbs,
 * location, category, flags, time slots and date into query parameters, and the returned list
 * updates the result button. Pending runs are removed in onDestroy.
 */
package com.beldavex.mobile.filter;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Filter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuburbFilterFragment extends FilterFragment {
    /**
     * Both objects must be non-null and are stored as strings under DefaultFilters and Filters.
     */
    public static Fragment newInstance(JSONObject defaultFilters, JSONObject filters) {
        SuburbFilterFragment fragment = new SuburbFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DefaultFilters", defaultFilters.toString());
        bundle.putString("Filters", filters.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the time, salon and category groups plus the salon filter, and shows the sort
        // controls.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        timeGroup.setVisibility(View.GONE);
        salonGroup.setVisibility(View.GONE);
        categoryGroup.setVisibility(View.GONE);
        salonFilter.setVisibility(View.GONE);

        sortLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first count is posted for immediate execution.
        loadInitial();
    }

    @Override
    protected void openSuburbSelect() {
        try {
            Intent intent = new Intent(getActivity(), SelectSuburbsActivity.class);
            // A missing Suburbs key becomes an empty array, so Districts is always present.
            JSONArray array = getFilters().optJSONArray("Suburbs");
            if (array == null) {
                array = new JSONArray();
            }
            intent.putExtra("Districts", array.toString());
            intent.putExtra("Filters", getFilters().toString());
            startActivityForResult(intent, SUBURB_REQUEST);
        } catch (Exception e) {
        }
    }

    /**
     * Non-null exactly while a request runs; it is cleared in onSalonsLoaded.
     */
    private SalonLoader salonLoader;
    private Handler handler5 = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (salonLoader != null) { //loading in progress
                // Waits for the running request instead of starting a parallel one.
                handler5.postDelayed(this, 500);
            } else {
                salonLoader = new SalonLoader();
                salonLoader.execute();
            }
        }
    };

    private void loadInitial() {
        scheduleLoad(0);
    }

    private void scheduleLoad(int delay) {
        // Removing the pending run first means only the last requested delay takes effect.
        handler5.removeCallbacks(loadRunnable);
        if (delay > 0) {
            // The caller's delay is used as given, while zero or a negative value posts for an
            // immediate run.
            handler5.postDelayed(loadRunnable, delay);
        } else {
            handler5.post(loadRunnable);
        }
    }

    @Override
    protected void applyFilters() {
        super.applyFilters();
    }

    @Override
    protected void refreshResults(int delay) {
        scheduleLoad(delay);
    }

    @Override
    public void onDestroy() {
        // Stops a queued load from running after destroy; a request that is already running is not
        // cancelled.
        handler5.removeCallbacks(loadRunnable);
        super.onDestroy();
    }

    private class SalonLoader extends AsyncTask<Void, Void, Boolean> {
        List<Filter> salons;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject filters = getFilters();
                Map<String, String> params2 = new HashMap<>();
                // RegionId falls back to the app's selected region when absent.
                params2.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));
                if (filters.has("Suburbs")) {
                    JSONArray arr = filters.getJSONArray("Suburbs");
                    if (arr.length() > 0) {
                        String[] suburbs = new String[arr.length()];
                        for (int i = 0; i < arr.length(); i++) {
                            suburbs[i] = "" + arr.getInt(i);
                        }
                        params2.put("district_id", TextUtils.join(",", suburbs));
                    }
                }
                params2.put("type", "total");
                if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                    Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                    if (location != null) {
                        // type widens whenever a location is known, even if no distance bounds are
                        // set.
                        params2.put("type", "total,distance");
                        if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                            params2.put("min_distance", "" + filters.getInt("MinDistance"));
                            params2.put("max_distance", "" + filters.getInt("MaxDistance"));
                        }
                        params2.put("latitude", "" + location.getLatitude());
                        params2.put("longitude", "" + location.getLongitude());
                    }
                }
                if (filters.has("CategoryId")) {
                    params2.put("category_id", filters.getString("CategoryId"));
                }
                if (filters.optBoolean("Favorite")) {
                    params2.put("bookmarks", "1");
                }
                if (filters.optBoolean("Vip")) {
                    params2.put("vip", "1");
                }
                // ClosedSalons maps to include_unavailable=1; false or a missing key sends
                // nothing.
                if (filters.optBoolean("ClosedSalons")) {
                    params2.put("include_unavailable", "1");
                }
                if (filters.has("AvailableTimes")) {
                    // Formats times with milliseconds and a numeric zone offset.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    JSONArray arr = filters.getJSONArray("AvailableTimes");
                    for (int i = 0; i < arr.length(); i++) {
                        TimeSlot timeSlot = new TimeSlot(arr.getJSONObject(i));
                        // Each slot gets its own indexed keys; for example, two slots produce
                        // times[0][from_time] and times[1][from_time], and so on for to_time and
                        // all_day.
                        params2.put(String.format("times[%d][from_time]", i), dateFormat.format(timeSlot.getFromTime()));
                        params2.put(String.format("times[%d][to_time]", i), dateFormat.format(timeSlot.getToTime()));
                        params2.put(String.format("times[%d][all_day]", i), timeSlot.isAllDay() ? "1" : "0");
                    }
                }
                if (filters.has("Date")) {
                    // The Date filter is added to the same parameter map by
                    // TimeSlot.addDateFilter.
                    TimeSlot.addDateFilter(params2, filters);
                }
                salons = ((BaseActivity) getActivity()).getApiClient().getCompanyCount(params2);
                // A null or empty list counts as failure, so the result button keeps its previous
                // text.
                return salons != null && !salons.isEmpty();
            } catch (Exception e) {
            }
            // Any exception also ends as false, and unlike a load failure with a message, no
            // dialog is shown.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onSalonsLoaded(success);
        }

        protected void onSalonsLoaded(Boolean success) {
            // salonLoader is cleared even if the fragment is detached, so later runs can load.
            salonLoader = null;
            if (isAdded()) {
                try {
                    if (success) {
                        updateResultButton(salons, R.string.salon);
                    }
                } finally {
                    // In the finally block, the progress bar is hidden even if updateResultButton
                    // throws.
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
