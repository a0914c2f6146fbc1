/*
 * Shows a paged list of bookable services from a search API, filtered by a JSON object held in
 * `filters`, with What, When, Where, filter and map controls above it. Each control starts another
 * screen for a result; onActivityResult edits `filters` and sets the static `dataChanged` flag,
 * and onResume then starts a reload. InventoryLoadTask fetches the first page of 50 through
 * fetchPage and replaces the list, while the endless scroll listener fetches later pages from the
 * shared `offset` and appends them. A page shorter than 50 adds an end-of-results row. When a full
 * load finishes, refreshFilterLabels redraws the button texts and the badge, and SalonsMapTask
 * builds a similar query to fetch salons before opening the map.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.MapFilterButtonView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.instantbook.EndOfResultsItem;
import com.beldavex.mobile.instantbook.HeroItem;
import com.beldavex.mobile.instantbook.ResultsAdapter;
import com.beldavex.mobile.filter.AppointmentFilterFragment;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.salons.SalonsMapActivity;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.adapters.HeaderAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener;
import com.segment.analytics.Properties;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter state lives in `filters`, whose keys include RegionId, Date, CustomDates, CategoryId,
 * Salons and Suburbs, and in `defaultFilters`, the starting copy that the clear button restores.
 */
public class WeaveFragment
        extends BaseFragment {
    /**
     * Hidden when a hero image URL is given, and shown again once the filters are cleared or
     * replaced from the filter screen.
     */
    private View filterView;

    /**
     * Shows the active-filter badge and routes the map and filter clicks to SalonsMapTask and
     * FilterActivity.
     */
    private MapFilterButtonView mapFilterButton;

    /**
     * The three buttons show white text when their filter is set, and the default label in pink
     * when it is not.
     */
    private Button whenButton;
    private Button whereButton;
    private Button whatButton;

    /**
     * Rebuilds the badge count, the three button labels and, for some contexts, the title from
     * `filters` and `resultCount`. Any exception is caught here, so a failure part way through
     * leaves the later labels as they were.
     */
    private void refreshFilterLabels() {
        try {

            // Starts from the number of keys and subtracts the keys that are not counted as user
            // choices. Example: {RegionId: preferred id, Date: "custom", CustomDates: [...],
            // SortOrder: "x"} has 4 keys, and removing RegionId, CustomDates and SortOrder gives a
            // badge of 1.
            int filterCount = filters.length();
            Country2 region = AppUtils.getPreferredRegion();

            for (Iterator<?> iter = filters.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();

                // Don't count RegionId when it matches the preferred region
                if (key.equals("RegionId")) {
                    // A RegionId that differs from the preferred region stays in the count as one
                    // filter. optInt returns 0 when the value is not a number.
                    if (region != null && region.getId() == filters.optInt(key))
                        filterCount--;
                }

                // Don't count SortOrder
                else if (key.equals("SortOrder"))
                    filterCount--;

                // Don't count CustomDates
                else if (key.equals("CustomDates"))
                    filterCount--;

                else if (key.equals("MaxDistance"))
                    filterCount--;

                else if (key.equals("MaxPrice"))
                    filterCount--;
            }
            mapFilterButton.setFilterBadgeValue(filterCount);

            // "What" button
            if(filters.has("CategoryId")) {
                // CategoryId is held as a comma-separated string of ids. One id shows that
                // category's name from CachedApi. Several ids show a count, so "3,7" gives the
                // selected_categories text formatted with 2.
                String[] categoryIds = TextUtils.split(filters.getString("CategoryId"), ",");
                String what;
                if(categoryIds.length == 1)
                    what = CachedApi.getCategory(Integer.parseInt(categoryIds[0])).getName();
                else
                    what = String.format(getString(R.string.selected_categories), categoryIds.length);

                whatButton.setText(what);
                whatButton.setTextColor(getResources().getColor(R.color.white));

            } else {
                whatButton.setText(R.string.what);
                whatButton.setTextColor(getResources().getColor(R.color.beldavex_pink));
            }

            // "When" button
            if(filters.has("Date")) {
                String when;
                StringBuilder whenLabel = new StringBuilder();
                // A Date value not listed here leaves the builder empty, so the button keeps
                // whatever text it already had.
                switch (filters.getString("Date")) {
                    case "today":
                        whenLabel.append(getString(R.string.today));
                        break;
                    case "tomorrow":
                        whenLabel.append(getString(R.string.tomorrow));
                        break;
                    case "weekend":
                        whenLabel.append(getString(R.string.this_weekend));
                        break;
                    case "week":
                        whenLabel.append(getString(R.string.next_7_days));
                        break;
                    case "custom":
                        JSONArray daysArray = filters.optJSONArray("CustomDates");
                        // A "custom" date without any stored days falls back to the default pink
                        // "When" label. The break leaves whenLabel empty, so the lines after the
                        // switch keep that label.
                        if(daysArray == null || daysArray.length() <= 0) {
                            whenButton.setText(R.string.when);
                            whenButton.setTextColor(getResources().getColor(R.color.beldavex_pink));
                            break;
                        }

                        // CustomDates holds epoch milliseconds. A single day is formatted in the
                        // default locale with the pattern "EEEE d MMM"; more than one shows the
                        // number of days.
                        if(daysArray.length() == 1)
                            whenLabel.append(new SimpleDateFormat("EEEE d MMM", Locale.getDefault()).format(daysArray.getLong(0)));
                        else
                            whenLabel.append(String.format(getString(R.string.dates_selected), daysArray.length()));
                        break;
                }
                when = whenLabel.toString();

                // An empty label, from a custom date with no days or from an unknown Date value,
                // skips the white styling.
                if(!when.isEmpty()) {
                    whenButton.setText(when);
                    whenButton.setTextColor(getResources().getColor(R.color.white));
                }

            }
            // No date filter, show default "When" text
            else {
                whenButton.setText(R.string.when);
                whenButton.setTextColor(getResources().getColor(R.color.beldavex_pink));
            }

            // Refresh "Where" label
            if (filters.has("Salons")) {
                JSONArray salons = filters.getJSONArray("Salons");
                String where;
                if (salons.length() == 1)
                    where = new Salon(salons.getJSONObject(0)).getName();
                else
                    where = String.format(getString(R.string.salons_selected), salons.length());
                whereButton.setText(where);
                whereButton.setTextColor(getResources().getColor(R.color.white));

            } else if (filters.has("Suburbs")) {
                JSONArray suburbIds = filters.getJSONArray("Suburbs");
                String where;
                if (suburbIds.length() == 1)
                    where = CachedApi.getDistrict(suburbIds.getInt(0)).getName();
                else
                    where = String.format(getString(R.string.selected_suburb_count), suburbIds.length());
                whereButton.setText(where);
                whereButton.setTextColor(getResources().getColor(R.color.white));

            } else {
                whereButton.setText(R.string.where);
                whereButton.setTextColor(getResources().getColor(R.color.beldavex_pink));
            }

            // Show number of results in title bar
            if(context == 2 || context == 3)
                getActivity().setTitle(resultCount > 500 ? getString(R.string.max_results) : String.format(getString(R.string.result_count), resultCount, resultCount == 1 ? "" : "s"));

        } catch (Exception sink) {
        }
    }


    //region BaseFragment overrides

    @Override
    protected String getScreenName() {
        return "Weave";
    }

    //endregion

    private FooterAdapter<ProgressItem> footerAdapter;
    /**
     * Shown only when a completed full load returns no services.
     */
    private View emptyView;
    private TextView emptyHintView;
    private Button clearFilterButton;
    /**
     * Holds the hero item, which is added in onActivityCreated when a URL was given and removed
     * when the filters are cleared or replaced.
     */
    private HeaderAdapter<IItem> heroAdapter;
    /**
     * Holds the ServiceItem rows, followed by at most one trailing EndOfResultsItem.
     */
    private ItemAdapter itemAdapter;

    /**
     * This is static, so a change made by one instance, or by another screen, makes the next
     * WeaveFragment to resume reload.
     */
    public static boolean dataChanged;

    /**
     * The filters are carried in the arguments as a JSON string. With null filters, onCreate
     * builds a default that holds only the selected region. An empty URL is left out, which keeps
     * the filter bar visible.
     */
    public static Fragment newInstance(JSONObject savedFilters, String heroImageUrl, int context) {
        WeaveFragment fragment = new WeaveFragment();
        Bundle args = new Bundle();
        if(savedFilters != null)
            args.putString("Filters", savedFilters.toString());
        if(!TextUtils.isEmpty(heroImageUrl))
            args.putString("HeroImageUrl", heroImageUrl);
        args.putInt("Context", context);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Parsing the stored string gives this instance its own copy of the filters.
            if (getArguments().containsKey("Filters"))
                filters = new JSONObject(getArguments().getString("Filters"));
            else {
                filters = new JSONObject();
                filters.put("RegionId", AppUtils.getSelectedRegion().getId());
            }
            // The round trip through toString makes `defaultFilters` an independent copy, so later
            // edits to `filters` leave it unchanged for the clear button and the filter screen.
            defaultFilters = new JSONObject(filters.toString());

            if(getArguments().containsKey("HeroImageUrl"))
                heroImageUrl = getArguments().getString("HeroImageUrl");

            // An int that refreshFilterLabels checks before it sets the title.
            context = getArguments().getInt("Context");
        } catch (JSONException sink) {
        }

        preferences = getActivity().getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weave, container, false);

        progressView = view.findViewById(R.id.loading_overlay);
        filterView = view.findViewById(R.id.weave_filter);
        // When there is a hero image the filter bar starts hidden.
        if(!TextUtils.isEmpty(heroImageUrl))
            filterView.setVisibility(View.GONE);

        whatButton = (Button) view.findViewById(R.id.what_button);
        whatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The What screen gets the whole filter set. Its result returns under
                // SELECT_GROUPS_REQUEST and updates CategoryId.
                Intent selectGroups = new Intent(getActivity(), SelectGroupActivity.class);
                selectGroups.putExtra("Filters", filters.toString());
                startActivityForResult(selectGroups, SELECT_GROUPS_REQUEST);
                trackFilterEvent("Weave - What", null, filters);
            }
        });

        whatButton.setVisibility(View.VISIBLE);

        whenButton = (Button) view.findViewById(R.id.when_button);
        whenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent whenIntent = new Intent(getActivity(), WhenDayActivity.class);
                // Any days already chosen are passed in as the preselection. If they cannot be
                // read, the extra is simply left out.
                if(filters.has("CustomDates")) {
                    try {
                        whenIntent.putExtra("SelectedDates", filters.getJSONArray("CustomDates").toString());
                    } catch (JSONException sink) {
                    }
                }
                // Multiple selection matches CustomDates, which stores an array of days rather
                // than a single date.
                whenIntent.putExtra("MultipleSelection", true);
                startActivityForResult(whenIntent, WHEN_REQUEST);
                trackFilterEvent("Weave - When", null, filters);
            }
        });

        whereButton = (Button) view.findViewById(R.id.where_button);
        whereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Where screen gets the whole filter set; its result replaces both the Suburbs
                // and Salons keys.
                final Intent whereIntent = new Intent(getActivity(), WeaveWhereActivity.class);
                whereIntent.putExtra("Filters", filters.toString());
                startActivityForResult(whereIntent, WHERE_REQUEST);
                trackFilterEvent("Weave - Where", null, filters);
            }
        });

        mapFilterButton = (MapFilterButtonView) view.findViewById(R.id.map_filter_button);
        mapFilterButton.setListener(new MapFilterButtonView.FilterListener() {
            @Override
            public void onMapClicked() {
                // The salon list is fetched first, and the map opens only after that fetch
                // succeeds.
                SalonsMapTask task = new SalonsMapTask();
                task.execute();

                trackFilterEvent("Weave - Map", null, filters);
            }

            @Override
            public void onFilterClicked() {
                // The filter screen receives both the defaults and the current filters. Its
                // result, under request code 125, replaces `filters` as a whole.
                final Intent filterIntent = new Intent(getActivity(), FilterActivity.class);
                filterIntent.putExtra("FragmentClass", AppointmentFilterFragment.class.getName());
                filterIntent.putExtra("DefaultFilters", defaultFilters.toString());
                filterIntent.putExtra("Filters", filters.toString());
                startActivityForResult(filterIntent, 125);

                trackFilterEvent("Weave - Filter", null, filters);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.beldavex_pink);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // `inventoryTask` is non-null while a load runs and is set back to null when the
                // task finishes, so a pull during a load does not start a second one.
                if(inventoryTask == null) {
                    inventoryTask = new InventoryLoadTask();
                    inventoryTask.execute();
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FastAdapter<>();

        // The wrapping order sets the row order: the footer progress row comes last, the hero
        // header comes first, and the service rows sit in between behind the ResultsAdapter that
        // the sticky headers use.
        ResultsAdapter offsetAdapter = new ResultsAdapter();
        heroAdapter = new HeaderAdapter<>();
        itemAdapter = new ItemAdapter();
        adapter.setHasStableIds(true);
        adapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
                // Only service rows open details. Clicks on other rows, such as the end-of-results
                // row, are still consumed because the method returns true.
                if(item instanceof ServiceItem) {
                    Service service = ((ServiceItem) item).getService();
                    Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
                    intent.putExtra("ServiceId", service.getId());
                    if(service.hasAvailabilities()) {
                        // The first availability is passed when the service has any. The day and
                        // the current filters always go with it.
                        intent.putExtra("Availability_id", service.getAvailabilities().get(0).getId());
                    }
                    intent.putExtra("Date", service.getDateMillisStartOfDay());
                    intent.putExtra("Filters", filters.toString());
                    startActivity(intent);
                    trackFilterEvent("Weave - Select", service.getProperties(), filters);
                }
                return true;
            }
        });

        footerAdapter = new FooterAdapter<>();
        recyclerView.setAdapter(footerAdapter.wrap(heroAdapter.wrap(offsetAdapter.wrap(itemAdapter.wrap(adapter)))));

        // Sticky headers come from offsetAdapter. A full data change invalidates them so cached
        // header views are built again for the new rows.
        final StickyRecyclerHeadersDecoration headerDecoration = new StickyRecyclerHeadersDecoration(offsetAdapter);
        recyclerView.addItemDecoration(headerDecoration);
        offsetAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headerDecoration.invalidateHeaders();
            }
        });

        // Lazy Load
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(footerAdapter) {
            @Override
            public void onLoadMore(int currentPage) {
                // Clearing first keeps at most one progress row in the footer while a page loads.
                footerAdapter.clear();

                footerAdapter.add((ProgressItem) new ProgressItem().withEnabled(false));
                new AsyncTask<Void, Void, Boolean>() {
                    private java.util.List<Service> pageItems;

                    @Override
                    protected Boolean doInBackground(Void... nothing) {
                        // Load a new page of items
                        try {
                            // Reads the shared `offset`. A failure gives null, the same as a page
                            // with no items, so both end the paging.
                            pageItems = fetchPage(offset, 50);
                        } catch (RuntimeException e) {
                            pageItems = null;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // The fragment may have been detached while the page loaded, in which case
                        // the views are not touched.
                        if (isAdded()) {
                            if(pageItems != null && !pageItems.isEmpty()) {
                                // `offset` moves forward by the page size. After a first load of
                                // 50, a full page makes it 100, and a page of 20 makes it 120 and
                                // adds the end row.
                                offset += pageItems.size();
                                java.util.List<IItem> items = new ArrayList<>(pageItems.size());
                                for (Service item: pageItems)
                                    items.add(new ServiceItem(getActivity(), item));
                                itemAdapter.add(items);
                            }
                            // A short, empty or failed page means there are no more results. The
                            // end row is added unless the last item is already one, which stops
                            // repeated load-more calls from stacking markers.
                            if(pageItems == null || pageItems.size() < 50) {
                                IItem lastItem = null;
                                if(itemAdapter.getAdapterItemCount() > 0)
                                    lastItem = itemAdapter.getAdapterItem(itemAdapter.getAdapterItemCount() - 1);

                                // The end row's time is the last service's start of day plus one
                                // millisecond, or the current time if the list is empty. Any last
                                // item that is not an end row is cast as a ServiceItem.
                                if(!(lastItem instanceof EndOfResultsItem))
                                    itemAdapter.add(new EndOfResultsItem(getActivity(), lastItem == null ? System.currentTimeMillis() : ((ServiceItem) lastItem).getService().getDateMillisStartOfDay() + 1));
                            }

                            // Remove the progress item
                            footerAdapter.clear();
                        }
                    }
                }.execute();
            }
        });

        emptyView = view.findViewById(android.R.id.empty);
        emptyHintView = (TextView) view.findViewById(R.id.empty_hint);

        clearFilterButton = (Button) view.findViewById(R.id.clear_filter_button);
        // Restores a fresh copy of the defaults and resets paging, then starts a load unless one
        // is running. It also removes the hero and shows the filter bar. The labels are redrawn
        // right away and again when the load ends.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    offset = 0;
                    filters = new JSONObject(defaultFilters.toString());

                    if(inventoryTask == null) {
                        inventoryTask = new InventoryLoadTask();
                        inventoryTask.execute();
                    }

                    heroAdapter.clear();
                    filterView.setVisibility(View.VISIBLE);

                    refreshFilterLabels();

                    trackFilterEvent("Weave - No Results - Clear Filter", null, filters);
                } catch (JSONException sink) {}
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The first load starts every time the activity is created, without checking
        // `dataChanged`.
        inventoryTask = new InventoryLoadTask();
        inventoryTask.execute();
        // The hero row is added on the main thread before the task's onPostExecute can run, so it
        // sits above the first results.
        if(!TextUtils.isEmpty(heroImageUrl))
            heroAdapter.add(new HeroItem(getActivity(), heroImageUrl));

        // `viewTracked` is kept per instance, so the view event is sent once for each fragment.
        if(!viewTracked) {
            trackFilterEvent("Weave - View", null, filters);
            viewTracked = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if something flagged a change and no load is already running. The flag is
        // cleared when the reload starts.
        if(dataChanged && inventoryTask == null) {
            dataChanged = false;
            inventoryTask = new InventoryLoadTask();
            inventoryTask.execute();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // Each branch below only edits `filters` and sets `dataChanged`. The reload itself starts
        // in onResume, which runs after this callback when the fragment comes back.
        super.onActivityResult(request, result, intent);

        if (request == WHEN_REQUEST) {
            try {
                if (result == Activity.RESULT_OK) {
                    // Clear removes both date keys, and SelectedDates switches Date to "custom"
                    // with the chosen days. A RESULT_OK that carries neither extra still flags a
                    // reload with the same filters.
                    if (intent.hasExtra("Clear")) {
                        filters.remove("Date");
                        filters.remove("CustomDates");
                        trackFilterEvent("Weave - When - Cleared", null, filters);
                    } else if (intent.hasExtra("SelectedDates")) {
                        filters.put("Date", "custom");
                        filters.put("CustomDates", new JSONArray(intent.getStringExtra("SelectedDates")));
                        trackFilterEvent("Weave - When - Saved", null, filters);
                    }

                    dataChanged = true;
                }
            } catch (JSONException sink) {
            }
        } else if (request == SELECT_GROUPS_REQUEST) {
            try {
                if (result == Activity.RESULT_OK) {
                    if (intent.hasExtra("Clear")) {
                        filters.remove("CategoryId");
                        trackFilterEvent("Weave - What - Cleared", null, filters);
                    } else if(intent.hasExtra("CategoryId")) {
                        // Stored as the comma-separated string that refreshFilterLabels splits.
                        filters.put("CategoryId", intent.getStringExtra("CategoryId"));
                        trackFilterEvent("Weave - What - Saved", null, filters);
                    }

                    dataChanged = true;
                }
            } catch (JSONException sink) {
            }
        } else if(request == WHERE_REQUEST) {
            try {
                if(result == Activity.RESULT_OK) {
                    // The Where screen returns all it holds, so its result replaces both keys;
                    // with Clear it holds neither.
                    filters.remove("Suburbs");
                    filters.remove("Salons");
                    if(intent.hasExtra("Suburbs"))
                        filters.put("Suburbs", new JSONArray(intent.getStringExtra("Suburbs")));
                    if(intent.hasExtra("Salons"))
                        filters.put("Salons", new JSONArray(intent.getStringExtra("Salons")));

                    trackFilterEvent("Weave - Where - Saved", null, filters);
                    dataChanged = true;
                }
            } catch (JSONException sink) {}
        } else if (request == 125) {
            try {
                if (result == Activity.RESULT_OK) {
                    // The filter screen returns the full set, so it replaces `filters` outright
                    // and the hero is dropped for the filtered results.
                    filters = new JSONObject(intent.getStringExtra("Filters"));

                    dataChanged = true;

                    heroAdapter.clear();
                    filterView.setVisibility(View.VISIBLE);

                    trackFilterEvent("Weave - Filter - Apply", new Properties(), filters);
                }
            } catch (JSONException sink) {
            }
        } else if (request == SALONS_MAP_REQUEST) {
            if (result == Activity.RESULT_OK) {
                // The map result replaces or removes only Salons, and Suburbs is left unchanged. A
                // selection that cannot be parsed leaves Salons as it was but still flags a
                // reload.
                if (intent != null && intent.hasExtra("SelectedSalons")) {
                    try {
                        JSONArray salons = new JSONArray(intent.getStringExtra("SelectedSalons"));
                        filters.put("Salons", salons);
                    } catch (JSONException sink) {
                    }
                } else {
                    filters.remove("Salons");
                }
                dataChanged = true;
            }
        }
    }

    /**
     * Returns null when the server returns no items. A failure in any step is printed and
     * rethrown as a RuntimeException carrying its message. resultCount is updated as a
     * side effect when the response parses.
     */
    private List<Service> fetchPage(int offset, int pageSize) {
        // Builds the query from `filters`. A key that is missing adds nothing, except the three
        // flags, which are always sent as "1" or "0" with a missing flag giving "0".
        List<Service> pageItems = null;

        try {
            Map<String, String> queryParams = new HashMap<>();
            // Falls back to the currently selected region when RegionId is missing.
            queryParams.put("region_id", filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()) + "");

            if(filters.has("Date"))
                TimeSlot.addDateFilter(queryParams, filters);

            // Salon entries are objects whose "id" fields are joined, so [{id:4},{id:9}] gives
            // company_id "4,9". Stylists are handled the same way.
            if(filters.has("Salons")) {
                JSONArray salons = filters.getJSONArray("Salons");
                String[] salonIds = new String[salons.length()];
                for(int x = 0; x < salons.length(); x++)
                    salonIds[x] = salons.getJSONObject(x).getInt("id") + "";
                queryParams.put("company_id", TextUtils.join(",", salonIds));
            }
            if(filters.has("Stylists")) {
                JSONArray stylists = filters.getJSONArray("Stylists");
                String[] stylistIds = new String[stylists.length()];
                for(int x = 0; x < stylists.length(); x++)
                    stylistIds[x] = stylists.getJSONObject(x).getInt("id") + "";
                queryParams.put("employee_id", TextUtils.join(",", stylistIds));
            }
            if(filters.has("ProductId"))
                queryParams.put("product_id", filters.getInt("ProductId") + "");
            // Suburbs holds plain district ids, which are joined with commas.
            if(filters.has("Suburbs")) {
                JSONArray districts = filters.getJSONArray("Suburbs");
                String[] districtIds = new String[districts.length()];
                for(int x = 0; x < districts.length(); x++)
                    districtIds[x] = districts.getInt(x) + "";
                queryParams.put("district_id", TextUtils.join(",", districtIds));
            }
            // The distance range is sent only when both bounds are present.
            if(filters.has("MinDistance") && filters.has("MaxDistance")) {
                queryParams.put("min_distance", filters.getInt("MinDistance") + "");
                queryParams.put("max_distance", filters.getInt("MaxDistance") + "");
            }
            // The location is optional, and without it no coordinates are sent.
            final Location location = LocationTracker.getInstance(getActivity()).getLastLocation(true);
            if (location != null) {
                queryParams.put("latitude", location.getLatitude() + "");
                queryParams.put("longitude", location.getLongitude() + "");
            }
            if(filters.has("CategoryId")) {
                queryParams.put("category_id", filters.optString("CategoryId"));
            }
            if(filters.has("MinPrice"))
                queryParams.put("min_price", filters.getInt("MinPrice") + "");
            if(filters.has("MaxPrice"))
                queryParams.put("max_price", filters.getInt("MaxPrice") + "");
            queryParams.put("vip", filters.optBoolean("Vip") ? "1" : "0");
            queryParams.put("sale", filters.optBoolean("Sale") ? "1" : "0");
            queryParams.put("bookmarks", filters.optBoolean("Favorite") ? "1" : "0");
            if(filters.has("SortOrder"))
                queryParams.put("order", filters.getString("SortOrder"));

            // The server applies paging from the given offset and page size.
            JSONObject response = ((BaseActivity) getActivity()).getApiClient().searchInventory(queryParams, offset, pageSize);

            resultCount = response.getInt("count");

            JSONArray array = response.getJSONArray("inventory");
            // An empty array leaves the result null rather than an empty list. Both callers treat
            // null the same as empty.
            if(array.length() > 0) {
                pageItems = new ArrayList<>(array.length());
                for (int x = 0; x < array.length(); x++)
                    pageItems.add(new Service(array.getJSONObject(x)));
            }

        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }

        return pageItems;
    }

    /**
     * Request codes that onActivityResult uses to route each screen's result. The filter screen
     * uses the literal 125 instead of a constant.
     */
    private static final int WHEN_REQUEST = 136;
    private static final int WHERE_REQUEST = 137;
    private static final int SELECT_GROUPS_REQUEST = 138;

    private static final int SALONS_MAP_REQUEST = 134;

    private FastAdapter adapter;

    private SharedPreferences preferences;

    /**
     * The starting filters, restored by the clear button and passed to the filter screen as its
     * defaults.
     */
    private JSONObject defaultFilters;
    /**
     * Edited by the result handlers and read by every query and every label.
     */
    private JSONObject filters;

    private String heroImageUrl;
    private boolean viewTracked;

    private SwipeRefreshLayout swipeRefresh;
    private InventoryLoadTask inventoryTask;
    /**
     * Number of services loaded so far. Shared by the reload task and the scroll pager, and set to
     * 0 by each full load and by the clear button.
     */
    private int offset;
    /**
     * The services from the last successful full load; pages added by scrolling are not appended
     * here.
     */
    private List<Service> inventory;

    private RecyclerView recyclerView;
    private int context;
    /**
     * Total match count from the last parsed response, used for the title.
     */
    private int resultCount;

    // This task loads items from the inventory api and then displays them in the recyclerview
    class InventoryLoadTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;
        private final List<Service> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The pull-to-refresh spinner is already showing in that case, so the overlay is shown
            // only for other loads.
            if (!swipeRefresh.isRefreshing())
                showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            try {
                // Load a page from the back end
                offset = 0;
                List<Service> inventory = fetchPage(offset, 50);
                if(inventory != null && !inventory.isEmpty()) {
                    items.addAll(inventory);
                    // The next scroll page starts after the services just loaded.
                    offset = items.size();
                }

                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isAdded()) {
                try {
                    if (success) {
                        // The old rows, including any end row, are replaced only on success. A
                        // failure keeps the current list and shows a dialog instead.
                        itemAdapter.clear();

                        inventory = items;

                        if (!inventory.isEmpty()) {
                            java.util.List<IItem> serviceItems = new ArrayList<>(inventory.size());
                            for (Service item: inventory)
                                serviceItems.add(new ServiceItem(getActivity(), item));
                            itemAdapter.add(serviceItems);
                            // Fewer than 50 services means this page is also the last one, so the
                            // end row is added here. The pager checks for it and will not add a
                            // second one.
                            if(inventory.size() < 50)
                                itemAdapter.add(new EndOfResultsItem(getActivity(), inventory.get(inventory.size() - 1).getDateMillisStartOfDay() + 1));

                            // Jumps back to the top, since the new list replaces any scrolled
                            // position.
                            recyclerView.scrollToPosition(0);

                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyHintView.setText(R.string.no_appointments_);
                            emptyView.setVisibility(View.VISIBLE);

                            trackFilterEvent("Weave - No Results", null, filters);
                        }
                    } else {
                        showDialog(getString(R.string.whoops), TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
                    }
                } finally {
                    // Stops whichever spinner was used and drops any pager progress row. It then
                    // redraws the labels with the new `resultCount` and clears `inventoryTask` so
                    // later loads can start.
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    else
                        hideProgress();

                    footerAdapter.clear();

                    refreshFilterLabels();

                    inventoryTask = null;
                }
            }
        }
    }

    // Loads the salons matching the filters and opens them on the map
    class SalonsMapTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;
        private List<Salon> salons;

        @Override
        protected void onPreExecute() {
            // The overlay covers the screen while the salons are fetched.
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... none) {
            try {
                // Mirrors the query in fetchPage but without product_id, order or paging.
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("region_id", filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()) + "");

                if(filters.has("Date"))
                    TimeSlot.addDateFilter(queryParams, filters);

                if(filters.has("Salons")) {
                    JSONArray salons = filters.getJSONArray("Salons");
                    String[] salonIds = new String[salons.length()];
                    for(int x = 0; x < salons.length(); x++)
                        salonIds[x] = salons.getJSONObject(x).getInt("id") + "";
                    queryParams.put("company_id", TextUtils.join(",", salonIds));
                }
                if(filters.has("Suburbs")) {
                    JSONArray districts = filters.getJSONArray("Suburbs");
                    String[] districtIds = new String[districts.length()];
                    for(int x = 0; x < districts.length(); x++)
                        districtIds[x] = districts.getInt(x) + "";
                    queryParams.put("district_id", TextUtils.join(",", districtIds));
                }
                if(filters.has("MinDistance") && filters.has("MaxDistance")) {
                    queryParams.put("min_distance", filters.getInt("MinDistance") + "");
                    queryParams.put("max_distance", filters.getInt("MaxDistance") + "");
                }
                LocationTracker tracker = LocationTracker.getInstance(getActivity());
                final Location location = tracker.getLastLocation(true);
                if (location != null) {
                    queryParams.put("latitude", location.getLatitude() + "");
                    queryParams.put("longitude", location.getLongitude() + "");
                }
                if(filters.has("CategoryId"))
                    queryParams.put("category_id", filters.optString("CategoryId"));
                if(filters.has("Stylists")) {
                    JSONArray stylists = filters.getJSONArray("Stylists");
                    String[] stylistIds = new String[stylists.length()];
                    for(int x = 0; x < stylists.length(); x++)
                        stylistIds[x] = stylists.getJSONObject(x).getInt("id") + "";
                    queryParams.put("employee_id", TextUtils.join(",", stylistIds));
                }
                if(filters.has("MinPrice"))
                    queryParams.put("min_price", filters.getInt("MinPrice") + "");
                if(filters.has("MaxPrice"))
                    queryParams.put("max_price", filters.getInt("MaxPrice") + "");
                queryParams.put("vip", filters.optBoolean("Vip") ? "1" : "0");
                queryParams.put("sale", filters.optBoolean("Sale") ? "1" : "0");
                queryParams.put("bookmarks", filters.optBoolean("Favorite") ? "1" : "0");

                salons = ((BaseActivity) getActivity()).getApiClient().getInventoryCompanies(queryParams);
                // A null salon list counts as failure and leads to the error dialog.
                return salons != null;
            }
            catch(Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(isAdded()) {
                try {
                    if (success) {
                        final Intent mapIntent = new Intent(getActivity(), SalonsMapActivity.class);
                        // The map screen receives the filters, every matching salon as JSON, and
                        // the current salon selection.
                        mapIntent.putExtra("Context", 0);
                        mapIntent.putExtra("Filters", filters.toString());

                        JSONArray salonsArray = new JSONArray();
                        for (Salon salon : salons)
                            salonsArray.put(salon.getJson());
                        mapIntent.putExtra("Salons", salonsArray.toString());

                        if (filters.has("Salons")) {
                            mapIntent.putExtra("SelectedSalons", filters.optJSONArray("Salons").toString());
                        } else {
                            // An empty array is passed when no salons are selected, so the extra
                            // is always present.
                            mapIntent.putExtra("SelectedSalons", new JSONArray().toString());
                        }
                        // The map's selection comes back under SALONS_MAP_REQUEST and replaces or
                        // removes Salons.
                        startActivityForResult(mapIntent, SALONS_MAP_REQUEST);
                    } else
                        showDialog(getString(R.string.whoops), TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
                } finally {
                    // The overlay is hidden whether the map opened or the error dialog was shown.
                    hideProgress();
                }
            }
        }
    }
}
