/*
 * Shows the suburbs that match the current filters, each with its salon count and a checkbox, and
 * keeps the checked ones in selectedSuburbs. The host activity must implement SelectionListener.
 * It hears about every change to the selection and receives the set when Save is pressed. Loads
 * are posted through loadRunnable, which starts a SuburbLoader only when none is running. The
 * loader queries searchDistricts with parameters built from filters and swaps in cached District
 * objects carrying the fresh counts. If no suburbs come back, the save buttons hide and a
 * suggest-a-salon layout appears.
 */
package com.beldavex.mobile.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.District;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuburbSelectFragment extends BaseScreenFragment {
    /**
     * Holds the current selection, with membership decided by District's equals and hashCode; this
     * same set instance goes to the listener on every change.
     */
    private Set<District> selectedSuburbs = new HashSet<District>();
    private Button saveButton;
    private Button suggestButton;
    private View buttonContainer;
    /**
     * The host activity, cast in onActivityCreated.
     */
    private SelectionListener listener;
    /**
     * Parsed from the Filters argument; it drives both the search query and the suggest button's
     * CategoryId.
     */
    private JSONObject filters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        try {
            // A malformed Filters or Districts string throws JSONException, which is ignored; any
            // districts parsed before the failure stay selected.
            filters = new JSONObject(args.getString("Filters"));
            if (args.containsKey("Districts")) {
                JSONArray spr = new JSONArray(args.getString("Districts"));
                for (int i = 0; i < spr.length(); i++) {
                    selectedSuburbs.add(new District(spr.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
        }
    }

    public static SuburbSelectFragment newInstance(JSONObject filters, List<District> districts) {
        SuburbSelectFragment fragment = new SuburbSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Filters", filters.toString());
        // A null or empty list adds no Districts key, so onCreate starts with an empty selection.
        if (districts != null && !districts.isEmpty()) {
            JSONArray array = new JSONArray();
            for (District d : districts) {
                array.put(d.getJson());
            }
            bundle.putString("Districts", array.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suburb_select, container, false);
        progressView = view.findViewById(R.id.loading_overlay);
        buttonContainer = view.findViewById(R.id.button_container);
        // Stays hidden until a load returns at least one suburb.
        buttonContainer.setVisibility(View.GONE);
        saveButton = (Button) view.findViewById(R.id.save_selection_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the live selection set rather than a copy.
                listener.onSelectionSaved(selectedSuburbs);
            }
        });
        suggestButton = (Button) view.findViewById(R.id.suggest_salon_button);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SuggestSalonActivity.class);
                // CategoryId is forwarded only when present; optInt yields 0 for a value that is
                // not numeric.
                if (filters.has("CategoryId")) {
                    intent.putExtra("CategoryId", filters.optInt("CategoryId"));
                }
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // The host activity must implement SelectionListener, or this cast throws
        // ClassCastException.
        listener = (SelectionListener) getActivity();
        // Reports the selection restored from the arguments before the list has loaded.
        listener.onSelectionChanged(selectedSuburbs);
        loadSuburbs();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_category_fragment_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset) {
            // Reset empties the selection, notifies the host and then reloads, so the rows redraw
            // unchecked.
            selectedSuburbs.clear();
            listener.onSelectionChanged(selectedSuburbs);
            loadSuburbs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Handler handler = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any extra queued copies of this runnable, so only one poll is pending.
            handler.removeCallbacks(this);
            if (suburbLoader != null) {
                // While a load runs, it re-checks every 100 ms, so a reload requested mid-load
                // starts once the current one finishes.
                handler.postDelayed(this, 100);
            } else {
                suburbLoader = new SuburbLoader();
                suburbLoader.execute();
            }
        }
    };
    private SuburbLoader suburbLoader;

    private void loadSuburbs() {
        handler.post(loadRunnable);
    }

    @Override
    public void onDestroy() {
        // Keeps a queued load from starting after destroy.
        handler.removeCallbacks(loadRunnable);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 108 with RESULT_OK reloads the list; any other request code goes to the
        // base class.
        if (requestCode == 108) {
            if (resultCode == Activity.RESULT_OK) {
                loadSuburbs();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getScreenName() {
        return "SelectSuburbs";
    }

    class SuburbLoader extends AsyncTask<Void, Void, Boolean> {
        private List<District> suburbs;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchSuburbs(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showSuburbs(success);
        }

        protected Boolean fetchSuburbs(Void... voids) {
            try {
                Map<String, String> qp = new HashMap<>();
                qp.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));
                // Distance bounds and coordinates are sent only when both bounds exist, permission
                // is granted and a last location is known.
                if (filters.has("MinDistance") && filters.has("MaxDistance") && LocationTracker.getInstance(getActivity()).hasPermission()) {
                    Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                    if (location != null) {
                        qp.put("min_distance", "" + filters.getInt("MinDistance"));
                        qp.put("max_distance", "" + filters.getInt("MaxDistance"));
                        qp.put("latitude", "" + location.getLatitude());
                        qp.put("longitude", "" + location.getLongitude());
                    }
                }
                if (filters.has("CategoryId")) {
                    qp.put("category_id", filters.getString("CategoryId"));
                }
                if (filters.optBoolean("Favorite")) {
                    qp.put("bookmarks", "1");
                }
                if (filters.optBoolean("Vip")) {
                    qp.put("vip", "1");
                }
                if (filters.optBoolean("ClosedSalons")) {
                    qp.put("include_unavailable", "1");
                }
                if (filters.has("AvailableTimes")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    // The value is read as text and parsed into an array, then each slot becomes
                    // times[i][from_time], times[i][to_time] and times[i][all_day].
                    JSONArray arr = new JSONArray(filters.getString("AvailableTimes"));
                    for (int i = 0; i < arr.length(); i++) {
                        TimeSlot timeSlot = new TimeSlot(arr.getJSONObject(i));
                        qp.put(String.format("times[%d][from_time]", i), dateFormat.format(timeSlot.getFromTime()));
                        qp.put(String.format("times[%d][to_time]", i), dateFormat.format(timeSlot.getToTime()));
                        qp.put(String.format("times[%d][all_day]", i), timeSlot.isAllDay() ? "1" : "0");
                    }
                }
                if (filters.has("Date")) {
                    TimeSlot.addDateFilter(qp, filters);
                }
                // Starts empty, so a null or empty search result still yields an empty list and
                // success.
                suburbs = new ArrayList<>();
                List<District> newSuburbs = ((BaseActivity) getActivity()).getApiClient().searchDistricts(qp);
                if (newSuburbs != null && !newSuburbs.isEmpty()) {
                    for (District localSuburb : newSuburbs) {
                        // The cached District object is what gets shown, with the count just
                        // returned copied onto it.
                        District sub = CachedApi.getDistrict(localSuburb.getId());
                        sub.setTotalCompanies(localSuburb.getTotalCompanies());
                        suburbs.add(sub);
                    }
                }
                // Success covers an empty result too, which showSuburbs turns into the suggest
                // layout.
                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        protected void showSuburbs(Boolean success) {
            // The loader is cleared whether or not the fragment is still added.
            if (isAdded()) {
                try {
                    if (success) {
                        // A non-empty list shows the save buttons and hides the suggest layout; an
                        // empty list does the reverse.
                        if (suburbs != null && !suburbs.isEmpty()) {
                            buttonContainer.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.suggest_layout).setVisibility(View.GONE);
                        } else {
                            buttonContainer.setVisibility(View.GONE);
                            View view = getView().findViewById(R.id.suggest_layout);
                            view.setVisibility(View.VISIBLE);
                        }
                        // Set on every success, so an empty result also replaces the previous
                        // rows.
                        setListAdapter(new SuburbAdapter(getActivity(), suburbs));
                    } else {
                        ((BaseActivity) getActivity()).showDialog(getString(R.string.whoops),
                                errorMessage == null ? getString(R.string.unexpected_error) : errorMessage);
                    }
                } finally {
                    // Hides the overlay and clears the busy flag even if the UI updates throw, so
                    // later loads can start.
                    hideProgress();
                    suburbLoader = null;
                }
            } else {
                suburbLoader = null;
            }
        }
    }

    class SuburbAdapter extends ArrayAdapter<District> {
        private final LayoutInflater inflater;

        public SuburbAdapter(Context context, List<District> data) {
            super(context, R.layout.suburb_select_row, data);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.suburb_select_row, null);
                SuburbViewHolder holder = new SuburbViewHolder(convertView);
                convertView.setTag(holder);
            }
            SuburbViewHolder holder = (SuburbViewHolder) convertView.getTag();
            District category = getItem(position);
            holder.nameView.setText(category.getName());
            // Example: a count of 1 gives an empty suffix and 3 gives "s", both filled into the
            // salon_count format.
            holder.countView.setText(String.format(getString(R.string.salon_count), category.getTotalCompanies(), category.getTotalCompanies() == 1 ? "" : "s"));
            // The tag holds this row's district, so the listener reads the current item after the
            // row is recycled.
            holder.checkBox.setTag(category);
            // Detached before setChecked, so restoring the checked state on a recycled row does
            // not fire the previous listener and change the selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedSuburbs.contains(category));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    District category = (District) buttonView.getTag();
                    if (isChecked) {
                        selectedSuburbs.add(category);
                    } else {
                        selectedSuburbs.remove(category);
                    }
                    // Every toggle passes the updated set to the host.
                    listener.onSelectionChanged(selectedSuburbs);
                }
            });
            return convertView;
        }

        class SuburbViewHolder {
            public CheckBox checkBox;
            public TextView nameView;
            public TextView countView;

            public SuburbViewHolder(View view) {
                View suburbView = view.findViewById(R.id.suburb);
                // Tapping anywhere on the row clicks the checkbox, which toggles it and runs its
                // change listener; checkBox is read at click time, after the constructor has set
                // it.
                suburbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.performClick();
                    }
                });
                nameView = (TextView) view.findViewById(R.id.suburb_name);
                countView = (TextView) view.findViewById(R.id.suburb_salons);
                checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * onSelectionChanged fires on creation, on reset and on each toggle, while onSelectionSaved
     * fires only from the save button.
     */
    public interface SelectionListener {
        void onSelectionChanged(Set<District> set);

        void onSelectionSaved(Set<District> set);
    }
}
