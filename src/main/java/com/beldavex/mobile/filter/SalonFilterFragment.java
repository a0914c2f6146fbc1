/*
 * Counts the salons that match the current filters and shows the count on the result button, on a
 * filter screen that hides the time, salon, stylist, closed-salon, sale and VIP filters and three
 * sort options. Every load goes through scheduleLoad, which posts loadRunnable on handler4. The
 * runnable starts a SalonLoader only when salonLoader is null and otherwise re-checks every 500
 * ms. The loader builds query parameters from getFilters() on a background thread, then passes the
 * result list to updateResultButton or shows an error dialog.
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
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.weave.SelectGroupActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalonFilterFragment extends FilterFragment {
    /**
     * Both objects must be non-null; they travel as strings under DefaultFilters and Filters.
     */
    public static Fragment newInstance(JSONObject defaultFilters, JSONObject filters) {
        SalonFilterFragment fragment = new SalonFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DefaultFilters", defaultFilters.toString());
        bundle.putString("Filters", filters.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        timeGroup.setVisibility(View.GONE);
        salonFilter.setVisibility(View.GONE);
        stylistsFilter.setVisibility(View.GONE);
        closedSalonsFilter.setVisibility(View.GONE);
        saleFilter.setVisibility(View.GONE);
        vipFilter.setVisibility(View.GONE);

        vipSortItem.setVisibility(View.GONE);
        saleSortItem.setVisibility(View.GONE);
        lowestPriceSortItem.setVisibility(View.GONE);
        sortLayout.setVisibility(View.VISIBLE);

        sortTitle.setText(R.string.sort_salons_by);
        titleLabel.setText(R.string.filter_salons_by);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first count as soon as the activity exists.
        loadInitial();
    }

    @Override
    protected void openCategorySelect() {
        Intent intent = new Intent(getActivity(), SelectGroupActivity.class);
        // The group picker gets the current filters as text, and its result comes back under
        // CATEGORY_REQUEST.
        intent.putExtra("Filters", getFilters().toString());
        intent.putExtra("CountType", 2);
        startActivityForResult(intent, CATEGORY_REQUEST);
    }

    @Override
    protected void openSuburbSelect() {
        try {
            Intent intent = new Intent(getActivity(), SelectSuburbsActivity.class);
            // A missing Suburbs key sends an empty array, so the picker always receives a
            // Districts extra.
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
     * Non-null while a count request is in flight; loadRunnable uses it as the busy flag.
     */
    private SalonLoader salonLoader;
    private Handler handler4 = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (salonLoader != null) { //loading in progress
                // Re-posts itself instead of starting a second request, so at most one SalonLoader
                // runs at a time.
                handler4.postDelayed(this, 500);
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
        // Drops any pending run, so a burst of calls collapses into a single load.
        handler4.removeCallbacks(loadRunnable);
        if (delay > 0) {
            // Any positive delay waits a fixed 1000 ms; for example, refreshResults(300) still
            // fires after one second.
            handler4.postDelayed(loadRunnable, 1000);
        } else {
            handler4.post(loadRunnable);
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

    private class SalonLoader extends AsyncTask<Void, Void, Boolean> {
        List<Filter> salons;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject filters = getFilters();
                Map<String, String> params2 = new HashMap<>();
                // RegionId falls back to the app's selected region when the key is absent.
                params2.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));
                if (filters.has("Suburbs")) {
                    JSONArray arr = filters.getJSONArray("Suburbs");
                    if (arr.length() > 0) {
                        String[] suburbs = new String[arr.length()];
                        for (int i = 0; i < arr.length(); i++) {
                            suburbs[i] = "" + arr.getInt(i);
                        }
                        // Example: Suburbs [4, 9] becomes district_id "4,9", and an empty array
                        // adds no district_id at all.
                        params2.put("district_id", TextUtils.join(",", suburbs));
                    }
                }
                params2.put("type", "total");
                // Location parameters are added only with permission and a last known fix. The
                // distance range is sent only when both bounds are present, and type then widens
                // to total,distance.
                if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                    Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                    if (location != null) {
                        if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                            params2.put("min_distance", "" + filters.getInt("MinDistance"));
                            params2.put("max_distance", "" + filters.getInt("MaxDistance"));
                        }
                        params2.put("type", "total,distance");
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
                salons = ((BaseActivity) getActivity()).getApiClient().getCompanyCount(params2);
                // Success here only means the request returned without throwing.
                return true;
            } catch (Exception e) {
                // This message becomes the dialog text in onSalonsLoaded.
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onSalonsLoaded(success);
        }

        protected void onSalonsLoaded(Boolean success) {
            // salonLoader is cleared even when the fragment is detached, so a waiting run can
            // stop rescheduling.
            salonLoader = null;
            // UI updates happen only while the fragment is attached; otherwise the result is
            // dropped.
            if (isAdded()) {
                try {
                    if (success) {
                        updateResultButton(salons, R.string.salon);
                    } else {
                        ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), errorMessage);
                    }
                } finally {
                    // In the finally block, the progress bar is hidden even if updating the button
                    // or showing the dialog throws.
                    progressBar.setVisibility(View.GONE);
                    salonLoader = null;
                }
            }
        }
    }
}
