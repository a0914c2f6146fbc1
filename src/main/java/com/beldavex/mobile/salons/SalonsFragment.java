/*
 * Shows a list of salons loaded from a search request and lets the user open a salon, a map of the
 * results, a filter screen or a suggest-salon screen. The filter object is built in onCreate,
 * either from a "Filters" argument or from the selected region, and every search in
 * FetchSalonsTask reads it. The map and filter button appears only when no filters were passed in.
 * Filter results return through onActivityResult, which replaces the filters and starts a new
 * load. Each completed load replaces the salons list and the list adapter, and toggles the suggest
 * prompt.
 */
package com.beldavex.mobile.salons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.MapFilterButtonView;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.filter.SalonFilterFragment;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.squareup.picasso.Picasso;
import com.segment.analytics.Properties;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalonsFragment extends BaseScreenFragment {

    /**
     * Written on the background thread by FetchSalonsTask and read on the UI thread by the adapter
     * and the map button; it keeps the previous value when a search throws.
     */
    private List<Salon> salons;
    /**
     * Non-null while a load is running; onSalonsLoaded clears it, and request code 108 uses that
     * to avoid starting a second load.
     */
    private FetchSalonsTask loadTask;
    private JSONObject filters;
    /**
     * Fixed in onCreate and never changed afterwards, so the row layout chosen by the adapter and
     * the views ViewHolder looks up always match.
     */
    private boolean lowestPrice;
    private boolean highestRated;
    private MapFilterButtonView mapFilterButton;
    /**
     * True only when filters came in through the arguments; the map and filter button is then
     * hidden.
     */
    private boolean hasFilters;
    private Button suggestButton;

    /**
     * A null or empty string attaches no arguments, so onCreate falls back to defaultFilters.
     */
    public static SalonsFragment newInstance(String filters) {
        SalonsFragment fragment = new SalonsFragment();
        if (filters != null && !TextUtils.isEmpty(filters)) {
            Bundle bundle = new Bundle();
            bundle.putString("Filters", filters);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * Sets up filters before any view or load exists. LowestPrice and HighestRated are read only
     * from the argument filters; with default filters both stay false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        try {
            if (args != null && args.containsKey("Filters")) {
                filters = new JSONObject(args.getString("Filters"));
                hasFilters = true;

                lowestPrice = filters.optBoolean("LowestPrice");
                highestRated = filters.optBoolean("HighestRated");
            } else {
                filters = defaultFilters();
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds {"RegionId": <selected region id>}. It serves as the first filter set and as the
     * reset target handed to the filter screen.
     */
    private JSONObject defaultFilters() {
        JSONObject filters = new JSONObject();
        try {
            Country2 region = AppUtils.getSelectedRegion();
            filters.put("RegionId", region.getId());
        } catch (JSONException ex) {

        }
        return filters;
    }

    /**
     * Inflates the layout and wires the buttons; progressView is assigned here so that
     * showProgress and hideProgress in the task have a view to act on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_salons, container, false);

        progressView = rootView.findViewById(R.id.loading_overlay);
        mapFilterButton = (MapFilterButtonView) rootView.findViewById(R.id.map_filter_button);

        if (hasFilters) {
            mapFilterButton.setVisibility(View.GONE);
        } else {
            mapFilterButton.setListener(new MapFilterButtonView.FilterListener() {
                // Sends the current filters as a string together with a JSON array of salons, and
                // opens the map for result with request code 134.
                @Override
                public void onMapClicked() {
                    Intent intent = new Intent(getActivity(), SalonsMapActivity.class);
                    intent.putExtra("Context", 2);
                    intent.putExtra("Filters", filters.toString());
                    JSONArray salonCollection = new JSONArray();
                    // Reads salons from the last load. Before any load completes it is null and
                    // an empty collection is sent. Salons with latitude 0 are left out, since they
                    // cannot be placed on the map.
                    if (salons != null) {
                        for (Salon salon : salons) {
                            if (salon.getLatitude() != 0) {
                                salonCollection.put(salon.getJson());
                            }
                        }
                    }
                    intent.putExtra("Salons", salonCollection.toString());
                    startActivityForResult(intent, 134);
                }

                // Passes both the current and the default filters so the filter screen can show
                // and reset them. The reply comes back with request code 125.
                @Override
                public void onFilterClicked() {
                    JSONObject defaultFilters = defaultFilters();
                    Intent intent = new Intent(getActivity(), FilterActivity.class);
                    intent.putExtra("FragmentClass", SalonFilterFragment.class.getName());
                    intent.putExtra("Filters", filters.toString());
                    intent.putExtra("DefaultFilters", defaultFilters.toString());
                    startActivityForResult(intent, 125);
                    trackEvent("Salons - Filter");
                }
            });
        }

        suggestButton = (Button) rootView.findViewById(R.id.suggest_salon_button);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            // Opens the suggest screen with category 0 and does not wait for a result.
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SuggestSalonActivity.class);
                intent.putExtra("CategoryId", 0);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * The list view exists only after the view is created, so dividers are removed and the first
     * load starts here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        loadTask = new FetchSalonsTask();
        loadTask.execute();
    }

    /**
     * Code 108 reloads with the unchanged filters, but only when no task is running. Code 125
     * swaps in the returned filters, loads again and refreshes the badge. Any other code goes to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 108:
                if (resultCode == Activity.RESULT_OK) {
                    if (loadTask == null) {
                        loadTask = new FetchSalonsTask();
                        loadTask.execute();
                    }
                }
                break;
            case 125:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A JSONException here skips the reload, badge update and tracking, and
                        // leaves the old filters in place.
                        filters = new JSONObject(data.getStringExtra("Filters"));
                        loadTask = new FetchSalonsTask();
                        loadTask.execute();
                        updateFilterBadge();
                        trackFilterEvent("Salons - Filter - Apply", new Properties(), filters);
                    } catch (JSONException ex) {

                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the salon from the adapter by position and opens its detail screen by id.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Salon salon = (Salon) getListAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
        intent.putExtra("SalonId", salon.getId());
        startActivity(intent);

        trackEvent("Salons - Select", salon.getAnalyticsProperties());
    }

    /**
     * Returns the live filter object itself, so changes made by a caller affect the next search.
     */
    public JSONObject getFilters() {
        return filters;
    }

    /**
     * The badge counts the filter keys that are not excluded. RegionId counts only if it differs
     * from the preferred region; SortOrder, CustomDates, MaxDistance and Date never count.
     * Example: {RegionId: 5, SortOrder: "x", Suburbs: [3]} with preferred region 5 gives 3 - 2 =
     * 1. If any step throws, the badge keeps its old value.
     */
    private void updateFilterBadge() {
        try {
            int selectedFilters = filters.names().length();
            Country2 region = AppUtils.getPreferredRegion();
            Iterator<String> it = filters.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("RegionId") && region != null && region.getId() == filters.optInt(key)) {
                    selectedFilters--;
                } else if (key.equals("SortOrder")) {
                    selectedFilters--;
                } else if (key.equals("CustomDates")) {
                    selectedFilters--;
                } else if (key.equals("MaxDistance")) {
                    selectedFilters--;
                } else if (key.equals("Date")) {
                    selectedFilters--;
                }
            }
            mapFilterButton.setFilterBadgeValue(selectedFilters);
        } catch (Exception ex) {

        }
    }

    @Override
    protected String getScreenName() {
        return "OurSalons";
    }

    /**
     * Binds Salon objects to one of two row layouts, chosen by lowestPrice.
     */
    class SalonsAdapter extends ArrayAdapter<Salon> {

        private final int thumbnailSize;
        private final LayoutInflater inflater;

        public SalonsAdapter(final Context context, final List<Salon> salons) {
            super(context, R.layout.salons_row, salons);

            inflater = LayoutInflater.from(context);
            // The logo is requested at this pixel size in both dimensions.
            thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dp80);
        }

        /**
         * Uses the salon id as the row id.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        /**
         * The layout is picked only when a new row is inflated. Recycled rows keep their
         * ViewHolder, which is safe because lowestPrice does not change after onCreate.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        lowestPrice ? R.layout.salons_row_lowest_price : R.layout.salons_row, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Salon item = getItem(position);

            if (!TextUtils.isEmpty(item.getLogoUrl())) {
                Picasso.with(getContext())
                        .load(ThumbnailUrls.buildPlainUrl(item.getLogoUrl(), thumbnailSize, thumbnailSize))
                        .into(holder.logo);
            } else {
                // Cancelling any pending load first stops an image requested for the row's earlier
                // salon from arriving after the logo has been cleared.
                Picasso.with(getContext()).cancelRequest(holder.logo);
                holder.logo.setImageDrawable(null);
            }
            holder.name.setText(item.getName());
            holder.rating.setRating(item.getRating(), item.getRatingCount());

            if (lowestPrice) {
                holder.headline.setText(item.getService().getHeadline());
                holder.servicePrice.showPriceForRanges(item.getService().getPrices(), item.getService().getCurrency());
            } else {
                // Joins both address lines with a comma. Example: "12 Main St" and "Unit 4" give
                // "12 Main St, Unit 4"; when the second line is empty the result is just "12 Main
                // St".
                StringBuilder addressBuilder = new StringBuilder(item.getAddressOne());
                if (!TextUtils.isEmpty(item.getAddressTwo())) {
                    addressBuilder.append(", ");
                    addressBuilder.append(item.getAddressTwo());
                }
                holder.address.setText(addressBuilder.toString());

                District district = item.getDistrict();
                // Sets an empty string when there is no district, so a recycled row does not keep
                // the previous salon's suburb.
                holder.suburb.setText(district == null ? "" : district.getName());
            }

            return convertView;
        }

        /**
         * Looks up only the views of the layout in use; the fields for the other layout stay null
         * and getView reads only the matching set.
         */
        class ViewHolder {
            public CircleImageView logo;
            public TextView name;
            public TextView headline;
            public PriceView servicePrice;
            public HalfRatingView rating;
            public TextView address;
            public TextView suburb;

            public ViewHolder(View view) {
                logo = (CircleImageView) view.findViewById(R.id.company_logo);
                name = (TextView) view.findViewById(R.id.company_name);

                rating = (HalfRatingView) view.findViewById(R.id.company_rating_average);
                if (lowestPrice) {
                    headline = (TextView) view.findViewById(R.id.service_headline);
                    servicePrice = (PriceView) view.findViewById(R.id.service_price);
                } else {
                    address = (TextView) view.findViewById(R.id.company_address);
                    suburb = (TextView) view.findViewById(R.id.company_suburb);
                }
            }
        }
    }

    /**
     * Runs one search: progress is shown on the UI thread, the request runs in the background, and
     * the result is applied back on the UI thread.
     */
    private class FetchSalonsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchSalons(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onSalonsLoaded(success);
        }

        /**
         * Turns the filter JSON into query parameters. Example: Suburbs [3, 7] gives district_id
         * "3,7", and an empty Suburbs array adds nothing. Any exception, including a missing
         * selected region, returns false and leaves salons unchanged.
         */
        protected Boolean fetchSalons(Void... params) {
            try {
                CachedApi api = ((BaseActivity) getActivity()).getApiClient();
                Map<String, String> params2 = new HashMap<>();
                // Falls back to the selected region's id when the filters have no RegionId.
                params2.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));
                params2.put("exclude_availability_only", "" + (0));

                if (lowestPrice) {
                    params2.put("lowest_price", "" + (1));
                }
                if (highestRated) {
                    params2.put("highest_rated", "" + (1));
                }

                // suburbs
                if (filters.has("Suburbs")) {
                    JSONArray districtIds = filters.getJSONArray("Suburbs");
                    if (districtIds.length() > 0) {
                        String[] ids = new String[districtIds.length()];
                        for (int i = 0; i < districtIds.length(); i++) {
                            ids[i] = "" + districtIds.getInt(i);
                        }
                        params2.put("district_id", TextUtils.join(",", ids));
                    }
                }
                // Distance parameters need both bounds, location permission and a last known
                // location. If any of these is missing, the distance filter is left out of the
                // request without notice.
                if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                    if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                        Location location = LocationTracker
                                .getInstance(getActivity()).getLastLocation(false);
                        if (location != null) {
                            params2.put("min_distance", "" + filters.getInt("MinDistance"));
                            params2.put("max_distance", "" + filters.getInt("MaxDistance"));
                            params2.put("latitude", location.getLatitude() + "");
                            params2.put("longitude", location.getLongitude() + "");
                        }
                    }
                }

                // categories
                if (filters.has("CategoryId")) {
                    params2.put("category_id", filters.getString("CategoryId"));
                }
                if (filters.optBoolean("Favorite")) {
                    params2.put("bookmarks", "1");
                }
                if (filters.optBoolean("Vip")) {
                    params2.put("vip", "1");
                }
                if (filters.has("SortOrder")) {
                    params2.put("order", filters.getString("SortOrder"));
                }
                // Stores the results in the fragment's field so that the map button and the
                // adapter can read them.
                salons = api.searchCompanies(params2);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        /**
         * Skips all UI work once the fragment is detached. On failure the previous list stays on
         * screen.
         */
        protected void onSalonsLoaded(Boolean success) {

            if (isAdded()) {
                try {
                    if (success) {
                        setListAdapter(new SalonsAdapter(getActivity(), salons));
                        // The suggest prompt is shown for an empty load and hidden otherwise.
                        if (salons == null || salons.isEmpty()) {
                            getView().findViewById(R.id.suggest_layout).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.suggest_layout).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // These run in finally, so an exception while building the adapter still hides
                    // progress and allows later reloads.
                    hideProgress();
                    loadTask = null;
                }
            }
        }
    }
}
