/*
 * Lists salons from the API according to a JSON filter object and lets the user tick salons into a
 * selection set that the save button hands to the host activity. Every reload goes through
 * refreshRunnable, which allows one SalonsLoadTask at a time and retries after 100 ms while a load
 * is running. The load task turns the filters into request arguments, stores the result in salons
 * and installs a new SalonsAdapter. The filter and map screens return through onActivityResult,
 * which updates filters or the selection and reloads. Rows show closed or unavailable salons
 * greyed out, without a checkbox.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.MapFilterButtonView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.filter.SuburbFilterFragment;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.beldavex.mobile.salons.SalonsMapActivity;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSalonsFragment extends BaseScreenFragment {
    /**
     * Filter keys such as Salons, Suburbs and RegionId; the load task reads them, and they are
     * passed as a string to the filter and map screens.
     */
    private JSONObject filters;
    /**
     * A HashSet, so membership depends on Salon's equals and hashCode; the adapter, the row
     * checkboxes, the title and the save button all share this one set.
     */
    private final Set<Salon> selectedSalons = new HashSet<Salon>();
    /**
     * The latest load result, written on the background thread and read in onSalonsLoaded and by
     * the map button.
     */
    private List<Salon> salons;

    private boolean showFilter;
    private boolean availabilityCount;
    private boolean ignoreAvailability;
    private boolean excludeAvailabilityOnly;

    private Button saveButton;
    private Button suggestButton;
    private MapFilterButtonView filterButton;

    /**
     * Non-null while a load is in progress; refreshRunnable uses it as a guard, and onSalonsLoaded
     * or onCancelled clears it.
     */
    private SalonsLoadTask loadTask;
    /**
     * A Handler created without arguments binds to the looper of the thread that constructs the
     * fragment, so refreshRunnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies of this runnable collapses several reloadSalons calls made
            // before it runs into a single load.
            handler.removeCallbacks(this);

            if (loadTask != null) {
                // Loading already in progress, run again in a bit.
                handler.postDelayed(this, 100);
            } else {
                loadTask = new SalonsLoadTask();
                loadTask.execute();
            }
        }
    };

    /**
     * @param showFilter Show the filter button
     * @param availabilityCount Only show availability count > 0
     * @param ignoreAvailability Ignore availability of salon
     * @param excludeAvailabilityOnly exclude availability only salons
     */
    public static SelectSalonsFragment newInstance(JSONObject filters, boolean showFilter, boolean availabilityCount, boolean ignoreAvailability, boolean excludeAvailabilityOnly) {
        // filters must be non-null, because it is turned into a string here.
        SelectSalonsFragment fragment = new SelectSalonsFragment();

        Bundle args = new Bundle();
        args.putString("Filters", filters.toString());
        args.putBoolean("ShowFilter", showFilter);
        args.putBoolean("AvailabilityCount", availabilityCount);
        args.putBoolean("IgnoreAvailability", ignoreAvailability);
        args.putBoolean("ExcludeAvailabilityOnly", excludeAvailabilityOnly);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Expects a load to have installed a SalonsAdapter already, since it casts the current list
     * adapter and scrolls to the salon's position in it.
     */
    public void addSelectedSalon(Salon salon) {
        selectedSalons.add(salon);

        SalonsAdapter adapter = (SalonsAdapter)getListAdapter();
        adapter.notifyDataSetChanged();

        getListView().setSelection(adapter.getPosition(salon));

        updateTitle();
    }

    /**
     * Passes the count and a plural suffix to the format string: 1 selected gives "" and 3 give
     * "s"; 0 uses a separate string.
     */
    private void updateTitle() {
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(selectedSalons.size() == 0 ? getString(R.string.zero_selected_salons) :
                String.format(getString(R.string.n_selected_salons), selectedSalons.size(), selectedSalons.size() == 1 ? "" : "s")
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A JSON error here skips the flag reads below, so all four flags stay false.
        try {
            filters = new JSONObject(getArguments().getString("Filters"));

            // Salons already in the filters start out selected.
            if (filters.has("Salons")) {
                JSONArray salonsJson = filters.getJSONArray("Salons");
                for (int i = 0; i < salonsJson.length(); i++) {
                    selectedSalons.add(new Salon(salonsJson.getJSONObject(i)));
                }
            }

            showFilter = getArguments().getBoolean("ShowFilter");
            availabilityCount = getArguments().getBoolean("AvailabilityCount");
            ignoreAvailability = getArguments().getBoolean("IgnoreAvailability");
            excludeAvailabilityOnly = getArguments().getBoolean("ExcludeAvailabilityOnly");
        } catch (JSONException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_salons, container, false);

        progressView = view.findViewById(R.id.loading_overlay);

        filterButton = (MapFilterButtonView)view.findViewById(R.id.map_filter_button);
        // The filter and map listener is attached only when the button is shown.
        if (!showFilter) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setListener(new MapFilterButtonView.FilterListener() {
                @Override
                public void onFilterClicked() {
                    Intent intent = new Intent(getActivity(), FilterActivity.class);
                    intent.putExtra("FragmentClass", SuburbFilterFragment.class.getName());
                    intent.putExtra("Filters", filters.toString());
                    // Request code 125 is matched in onActivityResult, which takes the edited
                    // filters from the result.
                    startActivityForResult(intent, 125);

                    trackEvent("Salons - Filter");
                }

                @Override
                public void onMapClicked() {
                    try {
                        Intent intent = new Intent(getActivity(), SalonsMapActivity.class);
                        intent.putExtra("Context", 3);
                        intent.putExtra("Filters", filters.toString());
                        // The map receives the salons currently in the filters' Salons entry, or
                        // an empty array if there are none.
                        intent.putExtra("SelectedSalons", (filters.has("Salons") ? filters.getJSONArray("Salons") : new JSONArray()).toString());

                        JSONArray salonsJson = new JSONArray();
                        if (salons != null) {
                            for (Salon s : salons) {
                                // Only salons whose latitude is not exactly 0 are sent to the map.
                                if (s.getLatitude() != 0d) {
                                    salonsJson.put(s.getJson());
                                }
                            }
                        }

                        intent.putExtra("Salons", salonsJson.toString());

                        // Request code 134 is matched in onActivityResult, which takes the salons
                        // chosen on the map.
                        startActivityForResult(intent, 134);
                    } catch (JSONException e) {
                    }
                }
            });
        }

        suggestButton = (Button)view.findViewById(R.id.suggest_salon_button);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SuggestSalonActivity.class);
                i.putExtra("CategoryId", 0);
                startActivity(i);
            }
        });

        saveButton = (Button)view.findViewById(R.id.save_selection_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SalonSelectionListener)getActivity()).onSalonsSaved(SelectSalonsFragment.this, selectedSalons);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // The first load starts only here, because the load task needs getActivity() for the API
        // client.
        reloadSalons();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_category_fragment_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset) {
            // Clearing the set before reloading means the new adapter draws every row unchecked,
            // and onSalonsLoaded updates the title.
            selectedSalons.clear();
            reloadSalons();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void reloadSalons() {
        // The reload is posted rather than run directly, so it goes through refreshRunnable's
        // one-load-at-a-time guard.
        handler.post(refreshRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The whole filter object is replaced by the one the filter screen returned.
                    filters = new JSONObject(data.getStringExtra("Filters"));
                    trackFilterEvent("Request - Salons - Filter - Apply", new Properties(), filters);

                    reloadSalons();
                    // The badge is recounted from the new filters.
                    updateFilterBadge();
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 134) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("SelectedSalons")) {
                    try {
                        JSONArray salonsJson = new JSONArray(data.getStringExtra("SelectedSalons"));
                        // The map's selection becomes the filters' Salons entry; selectedSalons
                        // only gains entries here, and none are removed.
                        filters.put("Salons", salonsJson);

                        // Add all new salons.
                        for (int i = 0; i < salonsJson.length(); i++) {
                            selectedSalons.add(new Salon(salonsJson.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // Without a selection extra, the Salons key is dropped from filters, while
                    // selectedSalons keeps its contents.
                    filters.remove("Salons");
                }

                reloadSalons();
            }
        } else {
            // Any other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the live set that the checkboxes modify.
     */
    public Set<Salon> getSelectedSalons() {
        return this.selectedSalons;
    }

    public List<Salon> getSalons() {
        return this.salons;
    }

    /**
     * Counts the top-level filter keys, minus the ones the badge ignores. Example: {RegionId equal
     * to the preferred region, SortOrder, Suburbs} gives 3 - 2 = 1. An empty filter object makes
     * names() return null, and the catch then leaves the badge unchanged.
     */
    private void updateFilterBadge() {
        try {
            int numFilters = filters.names().length();

            Country2 preferredRegion = AppUtils.getPreferredRegion();

            Iterator<String> keys = filters.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                if (key.equals("RegionId")
                        && preferredRegion != null
                        && preferredRegion.getId() == filters.optInt(key)) {
                    numFilters--;
                } else if (key.equals("SortOrder")) {
                    numFilters--;
                } else if (key.equals("CustomDates")) {
                    numFilters--;
                } else if (key.equals("MaxDistance")) {
                    numFilters--;
                } else if (key.equals("MaxPrice")) {
                    numFilters--;
                }
            }

            filterButton.setFilterBadgeValue(numFilters);
        } catch (Exception e) {
        }
    }

    @Override
    protected String getScreenName() {
        return "SelectSalons";
    }

    /**
     * Loads the salons asynchronously.
     */
    class SalonsLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the overlay is visible for the
            // whole request.
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // Requires the fragment to be attached, since it reads the API client from the
                // activity.
                CachedApi api = ((BaseActivity)getActivity()).getApiClient();

                Map<String, String> arguments = new HashMap<String, String>();
                arguments.put("exclude_availability_only", excludeAvailabilityOnly ? "1" : "0");

                if (availabilityCount) {
                    arguments.put("has_availabilities", "1");
                }

                // The RegionId filter takes precedence; without it the selected region is used.
                arguments.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));

                if (filters.has("Suburbs")) {
                    JSONArray suburbsJson = filters.getJSONArray("Suburbs");
                    if (suburbsJson.length() > 0) {
                        String[] suburbs = new String[suburbsJson.length()];
                        for (int i = 0; i < suburbsJson.length(); i++) {
                            // Suburb ids are joined with commas, for example [12, 40] becomes
                            // "12,40"; an empty array leaves district_id out.
                            suburbs[i] = "" + suburbsJson.getInt(i);
                        }

                        arguments.put("district_id", TextUtils.join(",", suburbs));
                    }
                }

                // Location is sent only with permission and a known last location, and the
                // distance range only when both MinDistance and MaxDistance are present.
                if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                    Location location = LocationTracker.getInstance(getActivity())
                            .getLastLocation(false);

                    if (location != null) {
                        if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                            arguments.put("min_distance", "" + filters.getInt("MinDistance"));
                            arguments.put("max_distance", "" + filters.getInt("MaxDistance"));
                        }

                        arguments.put("latitude", "" + location.getLatitude());
                        arguments.put("longitude", "" + location.getLongitude());
                    }
                }

                if (filters.has("CategoryId")) {
                    arguments.put("category_id", filters.getString("CategoryId"));
                }

                if (filters.optBoolean("Favorite")) {
                    arguments.put("bookmarks", "1");
                }

                if (filters.optBoolean("Vip")) {
                    arguments.put("vip", "1");
                }

                if (filters.has("SortOrder")) {
                    arguments.put("order", filters.getString("SortOrder"));
                }

                if (filters.optBoolean("ClosedSalons")) {
                    arguments.put("include_unavailable", "1");
                }

                if (filters.has("AvailableTimes")) {
                    // The pattern writes milliseconds and a numeric zone offset such as +0100.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                    JSONArray timesJson = filters.getJSONArray("AvailableTimes");
                    for (int i = 0; i < timesJson.length(); i++) {
                        TimeSlot timeSlot = new TimeSlot(timesJson.getJSONObject(i));
                        // Each slot gets indexed keys, such as times[0][from_time],
                        // times[0][to_time] and times[0][all_day] for the first slot.
                        arguments.put(String.format("times[%d][from_time]", i), sdf.format(timeSlot.getFromTime()));
                        arguments.put(String.format("times[%d][to_time]", i), sdf.format(timeSlot.getToTime()));
                        arguments.put(String.format("times[%d][all_day]", i), timeSlot.isAllDay() ? "1" : "0");
                    }
                }

                if (filters.has("Date")) {
                    // Building the date arguments is left to TimeSlot.addDateFilter.
                    TimeSlot.addDateFilter(arguments, filters);
                }

                // Written on the background thread; onSalonsLoaded reads it after onPostExecute.
                salons = api.searchCompanies(arguments);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSalonsLoaded(result);
        }

        @Override
        protected void onCancelled() {
            // When the fragment is detached, this returns at once and loadTask is not cleared.
            if (!isAdded()) return;

            hideProgress();
            loadTask = null;
        }

        protected void onSalonsLoaded(Boolean result) {
            // A detached fragment skips all view work, but loadTask is still cleared so a later
            // refreshRunnable can start a new load.
            if (!isAdded()) {
                loadTask = null;
                return;
            }

            try {
                if (result) {
                    // Each successful load installs a new adapter; a failed load leaves the old
                    // rows in place.
                    setListAdapter(new SalonsAdapter(getActivity(), salons));

                    // The suggest prompt is shown for an empty load and hidden again by a later
                    // non-empty load.
                    if (salons == null || salons.isEmpty()) {
                        getView().findViewById(R.id.suggest_layout).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.suggest_layout).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs whatever happens above, so the progress overlay always closes and loadTask
                // is freed for the next reload.
                updateTitle();
                hideProgress();
                loadTask = null;
            }
        }
    }

    /**
     * Salons adapter.
     */
    class SalonsAdapter extends ArrayAdapter<Salon> {
        private final LayoutInflater inflater;
        private final int imageSize;

        public SalonsAdapter(Context context, List<Salon> salons) {
            super(context, R.layout.select_salons_row, salons);

            inflater = LayoutInflater.from(context);
            // The 56dp size in pixels is used for both sides of the requested logo thumbnail.
            imageSize = getResources().getDimensionPixelSize(R.dimen.dp56);
        }

        /**
         * Returns the unique id of the item.
         *
         * @param position Position.
         * @return Unique id.
         */
        @Override
        public long getItemId(int position) {
            // Uses the salon's own id as the row id.
            return getItem(position).getId();
        }

        /**
         * Returns the view for a row.
         *
         * @param position Position.
         * @param convertView Convert view.
         * @param parent Parent.
         * @return View.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_salons_row, null);
                convertView.setTag(new SalonRowHolder(convertView));
            }

            SalonRowHolder holder = (SalonRowHolder)convertView.getTag();
            final Salon salon = getItem(position);

            holder.salon = salon;
            // Selected rows get a white background and unselected rows a grey one; the checkbox
            // listener changes it directly on toggle.
            holder.rootView.setBackgroundColor(getResources().getColor(
                    selectedSalons.contains(salon) ? R.color.white : R.color.beldavex_grayf7));

            // Picasso loads the thumbnail URL for the given square size into the logo view.
            Picasso.with(getContext())
                    .load(ThumbnailUrls.buildPlainUrl(salon.getLogoUrl(), imageSize, imageSize))
                    .into(holder.logoView);

            holder.nameView.setText(salon.getName());
            holder.ratingView.setRating(salon.getRating(), salon.getRatingCount());

            // The second address line is appended after a comma only when it is not empty.
            StringBuilder address = new StringBuilder(salon.getAddressOne());
            if (!TextUtils.isEmpty(salon.getAddressTwo())) {
                address.append(", ");
                address.append(salon.getAddressTwo());
            }
            holder.addressView.setText(address.toString());

            // && binds tighter than ||, so a row is enabled when ignoreAvailability is set, or
            // when dateCheck is 1 and, if availabilityCount is on, the availability count is not
            // 0. Example: dateCheck 1, availabilityCount on, count 0 gives a disabled row labelled
            // unavailable.
            if (ignoreAvailability || salon.getDateCheck() == 1 && (!availabilityCount || salon.getAvailabilityCount() != 0)) {
                // Alpha, color filter and visibility are reset because a recycled row may have
                // been drawn disabled before.
                holder.rootView.setAlpha(1f);
                holder.logoView.setColorFilter(null);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.disabledView.setVisibility(View.GONE);

                // When the district is not found in CachedApi, the suburb text is cleared rather
                // than keeping a recycled row's text.
                District district = CachedApi.getDistrict(salon.getDistrictId());
                if (district != null) {
                    holder.suburbView.setText(district.getName());
                } else {
                    holder.suburbView.setText("");
                }

                // Setting the checked state on a recycled row fires the listener, which ignores
                // the change while the holder is binding.
                holder.binding = true;
                holder.checkBox.setChecked(selectedSalons.contains(salon));
                holder.binding = false;
            } else {
                holder.rootView.setAlpha(0.5f);
                holder.checkBox.setVisibility(View.GONE);
                holder.disabledView.setVisibility(View.VISIBLE);
                // dateCheck 0 shows "closed"; any other value on a disabled row shows
                // "unavailable".
                holder.suburbView.setText(salon.getDateCheck() == 0 ? R.string.closed : R.string.unavailable);

                ColorMatrix matrix = new ColorMatrix();
                // A saturation of 0 draws the logo in greyscale.
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.logoView.setColorFilter(filter);
            }

            return convertView;
        }

        /**
         * Salon row view holder.
         */
        class SalonRowHolder {
            public View rootView;
            public View disabledView;
            public CheckBox checkBox;
            public CircleImageView logoView;
            public HalfRatingView ratingView;
            public TextView nameView;
            public TextView addressView;
            public TextView suburbView;
            public Salon salon;
            /**
             * True only while getView sets the checkbox; the listener returns early while it is
             * set.
             */
            public boolean binding;

            /**
             * Creates the view holder.
             *
             * @param rootView Root view.
             */
            public SalonRowHolder(View rootView) {
                this.rootView = rootView.findViewById(R.id.root_view);
                this.disabledView = rootView.findViewById(R.id.checkbox_disabled);
                this.checkBox = (CheckBox)rootView.findViewById(R.id.checkbox);
                this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        if (binding) return;

                        if (checked) {
                            // Uses the salon this holder was last bound to, which getView sets
                            // before the checkbox state.
                            selectedSalons.add(salon);
                            trackEvent("Request - Salons - Select", salon.getAnalyticsProperties());
                        } else {
                            selectedSalons.remove(salon);
                            trackEvent("Request - Salons - Deselect", salon.getAnalyticsProperties());
                        }

                        // The background is updated in place, without notifyDataSetChanged, so the
                        // list is not rebuilt on each toggle.
                        SalonRowHolder.this.rootView.setBackgroundColor(
                                getResources().getColor(checked ? R.color.white : R.color.beldavex_grayf7));

                        updateTitle();
                    }
                });

                this.logoView = (CircleImageView)rootView.findViewById(R.id.salon_logo);
                this.nameView = (TextView)rootView.findViewById(R.id.salon_name);
                this.addressView = (TextView)rootView.findViewById(R.id.salon_address);
                this.suburbView = (TextView)rootView.findViewById(R.id.salon_suburb);
                this.ratingView = (HalfRatingView)rootView.findViewById(R.id.salon_rating);
            }
        }
    }

    /**
     * Implemented by the host activity: onSalonsSaved comes from the save button, and
     * onSalonSelected comes from a row tap in SearchSalonsFragment.
     */
    public interface SalonSelectionListener {
        public void onSalonsSaved(Fragment fragment, Set<Salon> selectedSalons);
        public void onSalonSelected(Fragment fragment, Salon salon);
    }
}
