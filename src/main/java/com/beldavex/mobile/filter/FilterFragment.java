/*
 * Holds a set of search filters as one JSON object and keeps it in step with a screen of labels,
 * switches and a sort selector. The setters update a label or switch and, through putFilter, write
 * their key into the JSON and ask the subclass to refresh results via refreshResults.
 * updateViewsFromFilters runs the same setters with suppressUpdates on, so loading stored filters
 * only redraws the views. Pickers are started as activities for result, and their replies come
 * back through onActivityResult into the same setters. Subclasses supply suburb selection and the
 * refresh, and the save button hands the JSON to the host activity.
 */
package com.beldavex.mobile.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BeldavexRadioGroup;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.weave.WhenDayActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement openSuburbSelect and refreshResults, and may override the empty
 * category, salon and stylist openers to start their own pickers with the protected request codes
 * below.
 */
public abstract class FilterFragment extends Fragment {

    /**
     * Each picker has its own request code, so onActivityResult can tell which setter a reply
     * belongs to; the codes must stay distinct from one another.
     */
    protected static final int CATEGORY_REQUEST = 122;
    protected static final int SUBURB_REQUEST = 111;
    protected static final int SALON_REQUEST = 118;
    private static final int TIME_REQUEST = 121;
    protected static final int STYLIST_REQUEST = 147;

    private static final int COUNTRY_REQUEST = 140;
    private static final int REGION_REQUEST = 108;

    protected ProgressBar progressBar;

    private int pinkColor;
    private int grayColor;

    private TextView countryLabel;
    protected TextView regionLabel;
    protected TextView suburbsLabel;
    protected TextView timeLabel;
    protected TextView categoryLabel;
    protected TextView salonsLabel;
    private TextView stylistsLabel;
    protected Button saveButton;
    private BeldavexRadioGroup sortOrder;

    /**
     * Set by setLocation, either from the tracker's last known fix or later from a single location
     * request, so it can still be null while a request is pending.
     */
    protected Location location;

    /**
     * Last chosen sort key; the sort listener writes it into filters as "SortOrder", and
     * updateViewsFromFilters reads it back from there.
     */
    private String sortBy;

    /**
     * Live filter state shared by every setter and by subclasses; getFilters returns this same
     * object, so changes made through it change the state directly.
     */
    protected JSONObject filters;
    /**
     * Snapshot used by the reset menu item; it stays null if the "DefaultFilters" argument is
     * missing or unparsable.
     */
    private JSONObject defaultFilters;

    /**
     * Shared with subclasses for posted work; onPause clears everything posted to it.
     */
    protected Handler handler = new Handler();
    /**
     * When non-zero, a stored "name" sort order selects this sort item instead of sort_name.
     */
    protected int sortDefault;

    /**
     * While true, putFilter returns at once, so setters only change views and neither touch
     * filters nor trigger refreshResults.
     */
    protected boolean suppressUpdates;

    protected View locationGroup;
    protected View timeGroup;
    protected View categoryGroup;
    protected View salonGroup;
    private View stylistsGroup;

    protected TextView titleLabel;
    private View countryFilter;
    protected View regionFilter;
    protected View suburbFilter;
    protected View timeFilter;
    protected View categoryFilter;
    protected View salonFilter;
    protected View stylistsFilter;

    protected View sortLayout;
    protected TextView sortTitle;
    protected View vipSortItem;
    protected View saleSortItem;
    protected View distanceSortItem;
    protected View lowestPriceSortItem;
    protected View nameSortItem;

    protected View vipFilter;
    protected Switch vipSwitch;
    protected View saleFilter;
    protected Switch saleSwitch;
    protected View favoriteFilter;
    protected Switch favoriteSwitch;
    protected View closedSalonsFilter;
    protected Switch closedSalonsSwitch;

    protected View salonGroupView;

    /**
     * The host activity must implement this, because applyFilters casts getActivity() to it
     * without a check.
     */
    public interface FilterCallback {
        void onFiltersSelected(JSONObject filters);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Builds filters from the "Filters" argument when it is given, otherwise starts from an empty
     * object; in both cases a missing RegionId is filled from the app's selected region.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pinkColor = getResources().getColor(R.color.beldavex_pink);
        grayColor = getResources().getColor(R.color.beldavex_grayec);

        if (getArguments() != null && getArguments().containsKey("Filters")) {
            try {
                this.filters = new JSONObject(getArguments().getString("Filters"));
                // A stored filter without a region still gets one, so later region and suburb
                // logic always has a RegionId to read.
                if (!this.filters.has("RegionId")) {
                    this.filters.put("RegionId", AppUtils.getSelectedRegion().getId());
                }
            } catch (JSONException e) { }
        } else {
            try {
                this.filters = new JSONObject();
                this.filters.put("RegionId", AppUtils.getSelectedRegion().getId());
            } catch (JSONException e) { }
        }

        // Catching Exception here also covers absent arguments or a missing key, leaving
        // defaultFilters null instead of failing.
        try {
            this.defaultFilters = new JSONObject(getArguments().getString("DefaultFilters"));
        } catch (Exception e) {}

    }

    /**
     * Only looks up views and attaches listeners; the views are filled from filters later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        // Tints the indeterminate spinner white with SRC_IN, which replaces the drawable's own
        // colour while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_IN );

        locationGroup = view.findViewById(R.id.group_location);
        titleLabel = (TextView)view.findViewById(R.id.filter_title);
        countryFilter = view.findViewById(R.id.filter_country);
        countryFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCountrySelect();
            }
        });

        countryLabel = (TextView)view.findViewById(R.id.country_label);
        regionFilter = view.findViewById(R.id.filter_region);
        regionFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openRegionSelect();
            }
        });

        regionLabel = (TextView)view.findViewById(R.id.region_label);
        suburbFilter = view.findViewById(R.id.filter_suburb);
        suburbFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSuburbSelect();
            }
        });

        suburbsLabel = (TextView)view.findViewById(R.id.suburbs_label);
        timeGroup = view.findViewById(R.id.group_time);
        timeFilter = view.findViewById(R.id.filter_time);
        timeFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTimeSelect();
            }
        });

        timeLabel = (TextView)view.findViewById(R.id.time_label);
        categoryGroup = view.findViewById(R.id.group_category);
        categoryLabel = (TextView)view.findViewById(R.id.category_label);
        categoryFilter = view.findViewById(R.id.filter_category);
        categoryFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCategorySelect();
            }
        });

        salonGroup = view.findViewById(R.id.group_salon);
        // Looks up the same view id as salonGroup, so both fields point at one view.
        salonGroupView = view.findViewById(R.id.group_salon);
        salonsLabel = (TextView)view.findViewById(R.id.salons_label);
        salonFilter = view.findViewById(R.id.filter_salon);
        salonFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSalonSelect();
            }
        });

        stylistsGroup = view.findViewById(R.id.group_stylists);
        stylistsLabel = (TextView)view.findViewById(R.id.stylists_label);
        stylistsFilter = view.findViewById(R.id.filter_stylists);
        stylistsFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openStylistSelect();
            }
        });

        // Vip switch

        vipFilter = view.findViewById(R.id.filter_vip);
        vipSwitch = (Switch)view.findViewById(R.id.vip_switch);
        // Each switch calls its setter, which calls setChecked again with the same state;
        // CompoundButton fires the listener only on a real change, so this does not loop.
        vipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVipOnly(isChecked);
            }
        });

        // Sale switch

        saleFilter = view.findViewById(R.id.filter_sale);
        saleSwitch = (Switch)view.findViewById(R.id.sale_switch);
        saleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSaleOnly(isChecked);
            }
        });

        // Favorite switch

        favoriteFilter = view.findViewById(R.id.filter_favorite);
        favoriteSwitch = (Switch)view.findViewById(R.id.favorite_switch);
        favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFavoriteOnly(isChecked);
            }
        });

        // Closed salons switch

        closedSalonsFilter = view.findViewById(R.id.filter_closed_salons);
        closedSalonsSwitch = (Switch)view.findViewById(R.id.closed_salons_switch);
        closedSalonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setClosedSalonsIncluded(isChecked);
            }
        });

        // Sort items

        sortLayout = view.findViewById(R.id.sort_layout);
        sortTitle = (TextView)view.findViewById(R.id.sort_title);

        sortOrder = (BeldavexRadioGroup)view.findViewById(R.id.sort_order);
        // Maps the chosen item id to a sort key, stores it, and for vip or sale sorting also turns
        // on the matching switch so the list contains only such salons.
        sortOrder.setListener(new BeldavexRadioGroup.OnSelectListener() {

            @Override
            public void onSelected(int selected) {

                switch (selected) {

                    case R.id.sort_popularity: {
                        sortBy = "popularity";
                    } break;

                    case R.id.sort_vip: {
                        sortBy = "vip";

                        // setVipOnly goes through putFilter, so this also updates filters and
                        // refreshes results; the same holds for the sale case below.
                        if (!vipSwitch.isChecked()) {
                            setVipOnly(true);
                        }

                    } break;

                    case R.id.sort_sale: {
                        sortBy = "sale";

                        if (!saleSwitch.isChecked()) {
                            setSaleOnly(true);
                        }

                    } break;

                    case R.id.sort_distance: {
                        sortBy = "distance";
                    } break;

                    case R.id.sort_lowest_price: {
                        sortBy = "price";
                    } break;

                    case R.id.sort_name: {
                        sortBy = "name";
                    } break;
                }

                // Written straight into filters rather than through putFilter, so a sort change
                // neither refreshes results nor respects suppressUpdates; an unknown id re-stores
                // the previous sortBy.
                try {
                    filters.put("SortOrder", sortBy);
                } catch (JSONException e) {
                }
            }
        });

        vipSortItem = view.findViewById(R.id.sort_vip_item);
        saleSortItem = view.findViewById(R.id.sort_sale_item);
        distanceSortItem = view.findViewById(R.id.sort_distance_item);
        lowestPriceSortItem = view.findViewById(R.id.sort_lowest_price_item);
        nameSortItem = view.findViewById(R.id.sort_name_item);

        // Bottom

        saveButton = (Button)view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                applyFilters();
            }
        });

		return view;
	}

    /**
     * Passes the live filters object, not a copy, to the host activity.
     */
    protected void applyFilters() {
        ((FilterCallback)getActivity()).onFiltersSelected(getFilters());
    }

    protected JSONObject getFilters() {
        return filters;
    }

    /**
     * Runs after onCreateView, so every label and switch that updateViewsFromFilters touches
     * already exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        updateViewsFromFilters();

        // Prefers the tracker's last known fix; only when there is none does it ask for a single
        // new location, which arrives later through the callback.
        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(true);

        if (location == null) {

            LocationTracker.getInstance(getActivity()).requestSingleLocation(new LocationTracker.LocationCallback() {

                @Override
                public void onLocation(Location location) {
                    setLocation(location);
                }
            });
        } else {
            setLocation(location);
        }

    }

    /**
     * Redraws every view from filters with suppressUpdates on, so the setters neither rewrite
     * filters nor call refreshResults; any exception stops the remaining steps, and the finally
     * block always turns updates back on.
     */
    protected void updateViewsFromFilters() {

        try {
            suppressUpdates = true;

            // optInt yields 0 when CountryId is absent; if the cache returns null for that,
            // setCountry falls back to the app's selected country.
            Country country = CachedApi.getCountry(filters.optInt("CountryId"));
            setCountry(country);

            // Called after setCountry so the stored RegionId, not the country's first active
            // region, decides the region label.
            Country2 region = CachedApi.getRegion(filters.optInt("RegionId"));
            setRegion(region);

            Set<District> districtSet = new HashSet<District>();

            if (filters.has("Suburbs")) {

                JSONArray ids = filters.getJSONArray("Suburbs");

                // Suburbs are stored as plain ids and are turned back into District objects
                // through the cache.
                for (int i = 0; i < ids.length(); i++) {
                    districtSet.add(CachedApi.getDistrict(ids.getInt(i)));
                }
            }

            setSuburbs(districtSet);

            Set<Salon> salonSet = new HashSet<Salon>();

            if (filters.has("Salons")) {

                JSONArray salons = filters.getJSONArray("Salons");

                for (int i = 0; i < salons.length(); i++) {
                    // Salons and stylists, unlike suburbs, are stored as full JSON objects and
                    // rebuilt from them.
                    salonSet.add(new Salon(salons.getJSONObject(i)));
                }
            }

            setSalons(salonSet);

            Set<Stylist> stylistSet = new HashSet<Stylist>();

            if (filters.has("Stylists")) {

                JSONArray stylists = filters.getJSONArray("Stylists");

                for (int i = 0; i < stylists.length(); i++) {
                    stylistSet.add(new Stylist(stylists.getJSONObject(i)));
                }
            }

            setStylists(stylistSet);

            // Switches

            setFavoriteOnly(filters.optBoolean("Favorite"));
            setVipOnly(filters.optBoolean("Vip"));
            setSaleOnly(filters.optBoolean("Sale"));
            setClosedSalonsIncluded(filters.optBoolean("ClosedSalons"));

            // A missing CategoryId leaves the set null, which setCategories shows as "any"; a
            // stored "4,7" becomes the set {"4","7"}.
            Set<String> categoryFilter = null;

            if (filters.has("CategoryId")) {
                categoryFilter = new HashSet<String>(Arrays.asList(TextUtils.split(filters.getString("CategoryId"), ",")));
            }

            setCategories(categoryFilter);

            // optJSONArray returns null when CustomDates is absent, which setCustomDates treats
            // the same as an empty list.
            JSONArray customDates = filters.optJSONArray("CustomDates");
            setCustomDates(customDates);

            if (filters.has("SortOrder")) {

                sortBy = filters.getString("SortOrder");

                if (sortBy.equalsIgnoreCase("vip")) {
                    sortOrder.setSelected(R.id.sort_vip);
                } else if (sortBy.equalsIgnoreCase("sale")) {
                    sortOrder.setSelected(R.id.sort_sale);
                } else if (sortBy.equalsIgnoreCase("distance")) {
                    sortOrder.setSelected(R.id.sort_distance);
                } else if (sortBy.equalsIgnoreCase("price")) {
                    sortOrder.setSelected(R.id.sort_lowest_price);
                } else if (sortBy.equalsIgnoreCase("popularity")) {
                    sortOrder.setSelected(R.id.sort_popularity);
                } else if (sortBy.equalsIgnoreCase("name")) {

                    // A stored "name" order shows sortDefault when a subclass has set it, so that
                    // subclass's default item is highlighted instead.
                    if (sortDefault != 0) {
                        sortOrder.setSelected(sortDefault);
                    } else {
                        sortOrder.setSelected(R.id.sort_name);
                    }
                } else {
                    sortOrder.setSelected(R.id.sort_name);
                }
            } else {
                // Unknown or missing sort orders both fall back to sort_name.
                sortOrder.setSelected(R.id.sort_name);
            }

        } catch (Exception ex) {
        } finally {
            suppressUpdates = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_options, menu);
    }

    /**
     * Reset replaces filters with a copy of the defaults, then redraws the views.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_reset) {

            try {
                // Round-tripping through a string gives an independent copy, so later edits never
                // change defaultFilters.
                filters = new JSONObject(defaultFilters.toString());
                if (!filters.has("RegionId")) {
                    filters.put("RegionId", AppUtils.getSelectedRegion().getId());
                }
                // Redrawing runs with updates suppressed, so the explicit refreshResults call
                // below is what refreshes results, exactly once.
                updateViewsFromFilters();
                refreshResults(0);
            } catch (JSONException e) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops every pending callback and message on the shared handler, so no posted work runs while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Hands the current custom dates to the day picker so they show as preselected; the reply is
     * handled under TIME_REQUEST.
     */
    protected void openTimeSelect() {
        Intent intent = new Intent(getActivity(), WhenDayActivity.class);

        JSONObject filters = getFilters();

        if (filters.has("CustomDates")) {
            try {
                intent.putExtra("SelectedDates", filters.getJSONArray("CustomDates").toString());
            } catch (JSONException e) { }
        }
        // Lets the picker return several days, which setCustomDates then shows as a count.
        intent.putExtra("MultipleSelection", true);
        startActivityForResult(intent, TIME_REQUEST);
    }

    protected abstract void openSuburbSelect();

    protected void openCountrySelect() {
        startActivityForResult(new Intent(getActivity(), CountrySelectActivity.class), COUNTRY_REQUEST);
    }

    /**
     * Sends the whole current filter as JSON to the region picker.
     */
    protected void openRegionSelect() {
        Intent intent = new Intent(getActivity(), RegionSelectActivity.class);
        intent.putExtra("Filters", filters.toString());
        startActivityForResult(intent, REGION_REQUEST);
    }

    /**
     * Empty here; subclasses that offer category, salon or stylist filters override these.
     */
    protected void openCategorySelect() {

    }

    protected void openSalonSelect() {

    }

    protected void openStylistSelect() {

    }

    /**
     * Parses each picker's JSON reply and passes it to the matching setter, which updates the view
     * and, through putFilter, filters and results; a malformed reply is dropped silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (requestCode == COUNTRY_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {
                    // The country picker returns the country as a JSON string, and setCountry then
                    // also picks that country's first active region.
                    Country country = new Country(new JSONObject(data.getStringExtra("Country")));
                    setCountry(country);
                }

            } else if (requestCode == REGION_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {
                    Country2 region = new Country2(new JSONObject(data.getStringExtra("Region")));
                    setRegion(region);
                }

            } else if (requestCode == SUBURB_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {

                    Set<District> districtSet = new HashSet<District>();

                    // Districts come back as full JSON objects, though setSuburbs keeps only their
                    // ids in filters.
                    JSONArray suburbs = new JSONArray(data.getStringExtra("Districts"));

                    for (int i = 0; i < suburbs.length(); i++) {
                        districtSet.add(new District(suburbs.getJSONObject(i)));
                    }

                    setSuburbs(districtSet);
                }

            } else if (requestCode == CATEGORY_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {

                    // An empty selection comes back as "Clear"; a result with neither extra leaves the
                    // category filter untouched.
                    if (data.hasExtra("Clear")) {
                        setCategories(null);
                    }
                    if (data.hasExtra("CategoryId")) {
                        String[] catIds = TextUtils.split(data.getStringExtra("CategoryId"), ",");
                        Set<String> set = new HashSet<String>(Arrays.asList(catIds));
                        setCategories(set);
                    }
                }

            } else if (requestCode == SALON_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {

                    Set<Salon> salons = new HashSet<Salon>();

                    JSONArray array = new JSONArray(data.getStringExtra("Salons"));

                    for (int i = 0; i < array.length(); i++) {
                        Salon salon = new Salon(array.getJSONObject(i));
                        salons.add(salon);
                    }

                    setSalons(salons);
                }

            }  else if (requestCode == STYLIST_REQUEST) {

                if (resultCode == Activity.RESULT_OK) {

                    Set<Stylist> stylists = new HashSet<Stylist>();

                    JSONArray array = new JSONArray(data.getStringExtra("SelectedStylists"));

                    for (int i = 0; i < array.length(); i++) {
                        Stylist stylist = new Stylist(array.getJSONObject(i));
                        stylists.add(stylist);
                    }

                    setStylists(stylists);
                }

            } else if (requestCode == TIME_REQUEST) {

                // "Clear" (no days picked) removes the date filter, as the results screen does.
                if (resultCode == Activity.RESULT_OK && data.hasExtra("Clear")) {
                    // An empty map has no "Date" entry, so putFilter removes both Date and
                    // CustomDates and refreshes results.
                    putFilter("Date", new HashMap<String, Object>());
                    timeLabel.setText(R.string.any);
                }
                if (resultCode == Activity.RESULT_OK && data.hasExtra("SelectedDates")) {
                    JSONArray customDates = new JSONArray(data.getStringExtra("SelectedDates"));
                    setCustomDates(customDates);
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        } catch (JSONException e) {}
    }

    /**
     * Builds the value map that putFilter's Date branch expects: an empty or null list gives Date
     * "any" with no CustomDates, otherwise Date "custom" plus the array.
     */
    protected void setCustomDates(JSONArray customDates) {
        Map<String, Object> value = new HashMap<String, Object>();

        if (customDates == null || customDates.length() == 0) {
            value.put("Date", "any");
        } else {
            value.put("Date", "custom");
            value.put("CustomDates", customDates);
        }

        putFilter("Date", value);

        try {

            if (customDates == null || customDates.length() == 0) {
                timeLabel.setText(R.string.any);
            } else if (customDates.length() == 1) {
                // Dates are read as epoch milliseconds; one date shows as weekday, day and short
                // month, while three dates show the dates_selected text with 3.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMM");
                timeLabel.setText(sdf.format(new Date(customDates.getLong(0))));
            } else {
                timeLabel.setText(getString(R.string.dates_selected, customDates.length()));
            }
        } catch (JSONException e) {}
    }

    /**
     * Stores the ids as one comma-joined string; a HashSet gives no order, so {"4","7"} may be
     * saved as "7,4". A null or empty set removes the key and shows "any".
     */
    protected void setCategories(Set<String> set) {

        if (set != null && !set.isEmpty()) {
            putFilter("CategoryId", TextUtils.join(",", set));

            if (set.size() == 1) {

                String id = set.iterator().next();

                // With a single id the label shows that category's name, which needs the id to
                // parse as an integer and the category to be in the cache.
                categoryLabel.setText(CachedApi.getCategory(Integer.parseInt(id)).getName());

            } else {
                categoryLabel.setText(getString(R.string.selected_categories, set.size()));
            }

        } else {

            putFilter("CategoryId", null);
            categoryLabel.setText(R.string.any);
        }
    }

    /**
     * Stores each salon's full JSON; one salon shows its name, and more show the saloncount text
     * with the count.
     */
    protected void setSalons(Set<Salon> set) {

        if (set != null && !set.isEmpty()) {

            JSONArray array = new JSONArray();

            for (Salon salon : set) {
                array.put(salon.getJson());
            }

            putFilter("Salons", array);

            if (set.size() == 1) {
                Salon salon = set.iterator().next();
                salonsLabel.setText(salon.getName());
            } else {
                salonsLabel.setText(String.format(getString(R.string.saloncount), set.size(), set.size() == 1 ? "" : "s"));
            }

        } else {
            putFilter("Salons", null);
            salonsLabel.setText(R.string.any);
        }
    }

    /**
     * Stores each stylist's JSON, then replaces the salon filter with the set of those stylists'
     * companies, so choosing stylists also limits the salons.
     */
    protected void setStylists(Set<Stylist> set) {

        if (set != null && !set.isEmpty()) {

            JSONArray array = new JSONArray();
            Set<Salon> companies = new HashSet<Salon>();

            for (Stylist stylist : set) {
                array.put(stylist.getJson());
                companies.add(stylist.getCompany());
            }

            putFilter("Stylists", array);

            if (set.size() == 1) {
                Stylist stylist = set.iterator().next();
                stylistsLabel.setText(stylist.getFirstName());
            } else {
                stylistsLabel.setText(String.format(getString(R.string.stylistcount), set.size(), set.size() == 1 ? "" : "s"));
            }

            // This replaces any salon selection made earlier; two stylists from one salon leave a
            // single salon, because the companies are kept in a set.
            setSalons(companies);

        } else {
            putFilter("Stylists", null);
            stylistsLabel.setText(R.string.any);
        }
    }

    /**
     * Each switch setter writes its boolean key through putFilter and then syncs the switch;
     * putFilter stores false as well, so the key is kept rather than removed.
     */
    protected void setFavoriteOnly(boolean favoriteOnly) {
        putFilter("Favorite", favoriteOnly);
        favoriteSwitch.setChecked(favoriteOnly);
    }

    protected void setVipOnly(boolean vipOnly) {
        putFilter("Vip", vipOnly);
        vipSwitch.setChecked(vipOnly);
    }

    protected void setSaleOnly(boolean saleOnly) {
        putFilter("Sale", saleOnly);
        saleSwitch.setChecked(saleOnly);
    }

    protected void setClosedSalonsIncluded(boolean includeClosed) {
        putFilter("ClosedSalons", includeClosed);
        closedSalonsSwitch.setChecked(includeClosed);
    }

    /**
     * Only district ids are written to filters, matching how updateViewsFromFilters reads them
     * back; a null or empty set removes the key and shows "any".
     */
    protected void setSuburbs(Set<District> set) {

        if (set != null && !set.isEmpty()) {

            JSONArray array = new JSONArray();

            for (District district : set) {
                array.put(district.getId());
            }

            putFilter("Suburbs", array);

            if (set.size() == 1) {
                District district = set.iterator().next();
                suburbsLabel.setText(district.getName());
            } else {
                suburbsLabel.setText(String.format(getString(R.string.suburbs_count), set.size(), set.size() == 1 ? "" : "s"));
            }

        } else {
            putFilter("Suburbs", null);
            suburbsLabel.setText(R.string.any);
        }
    }

    /**
     * A null country falls back to the app's selected country; when that is null too, nothing
     * changes.
     */
    protected void setCountry(Country country) {

        if (country == null) {
            country = AppUtils.getSelectedCountry();
        }

        if (country != null) {
            putFilter("CountryId", country.getId());
            countryLabel.setText(country.getName());

            List<Country2> regions = CachedApi.getActiveRegionsForCountry(country.getId());

            // Picking a country also selects its first active region, which in turn clears the
            // suburbs; a country without active regions keeps the current region.
            if (!regions.isEmpty()) {
                setRegion(regions.get(0));
            }
        }
    }

    /**
     * Setting a region always clears the suburb selection, so suburbs picked under an earlier
     * region are not kept.
     */
    protected void setRegion(Country2 region) {

        if (region != null) {
            putFilter("RegionId", region.getId());
            regionLabel.setText(region.getName());
            setSuburbs(null);
        } else {
            // Putting null under a key makes org.json's JSONObject remove that key, so filters
            // then has no RegionId.
            putFilter("RegionId", null);
            regionLabel.setText(R.string.any);
        }
    }

    /**
     * The single write path into filters for every setter, except the sort order, which the sort
     * listener writes directly.
     */
    private void putFilter(String key, Object value) {

        // During updateViewsFromFilters this early return keeps stored values from being rewritten
        // and stops a refresh for every setter called.
        if (suppressUpdates) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        try {

            // "Date" carries a map and controls two keys together: a missing "Date" entry removes
            // both keys, otherwise Date is set and CustomDates is set or removed to match.
            if (key.equals("Date")) {

                map.put("Date", filters.optString("Date", null));
                map.put("CustomDates", filters.optJSONArray("CustomDates"));

                Map<String, Object> value2 = (Map<String, Object>)value;

                if (value2.get("Date") == null) {
                    filters.remove("Date");
                    filters.remove("CustomDates");
                } else {

                    String date = (String)value2.get("Date");
                    JSONArray customDates = (JSONArray)value2.get("CustomDates");

                    filters.put("Date", date);

                    if (customDates == null) {
                        filters.remove("CustomDates");
                    } else {
                        filters.put("CustomDates", customDates);
                    }
                }

                refreshResults(0);

            } else {

                if (filters.has(key)) {
                    map.put(key, filters.get(key));
                } else {
                    map.put(key, null);
                }

                // A null value removes the key from filters; any other value overwrites it, and
                // each write refreshes results.
                filters.put(key, value);
                refreshResults(0);
            }

        } catch (JSONException e) { }
    }

    /**
     * Shows the result count on the save button, taking the count from the first Filter in the
     * list and naming the items with the string resource passed in.
     */
    protected void updateResultButton(List<Filter> filters, int resourceId) {

        int count = 0;

        if (filters != null && !filters.isEmpty()) {
            // A null or empty list counts as zero results.
            count = filters.get(0).getCount();
        }

        // An empty result shows a dialog only while updates are not suppressed; the button text
        // changes either way.
        if (count == 0 && !suppressUpdates) {

            MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
            b.title("Sorry!");
            b.content("Your search returned no results");
            b.positiveText("OK").show();

            saveButton.setText(getString(R.string.filter_no_results));

        } else if (count > 500) {
            saveButton.setText(String.format(getString(R.string.filter_count_500), getString(resourceId)));
        } else {
            saveButton.setText(String.format(getString(R.string.filter_count), count, getString(resourceId), count == 1 ? "" : "s"));
        }
    }

    /**
     * Subclasses reload results for the current filters here; this class always passes 0.
     */
    protected abstract void refreshResults(int min);
}
