/*
 * A category picker that shows how many results each category and category group has under the
 * caller's filters, and hands the chosen category ids back to the calling activity. newInstance
 * packs the filter JSON and a count type into the arguments. onCreate parses them and seeds the
 * selection from any comma-separated CategoryId. Once the activity exists, a background task picks
 * one of three count endpoints by count type and sums the returned counts into per-category and
 * per-group maps. It also picks up to five top categories from the profile. On the main thread
 * those maps become a tree of expandable rows; taps and the reset menu keep the selection set and
 * the rows in step, and the save button finishes the activity with the result.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.CategoryGroup;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.model.TopCategories;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectFragment extends BaseFragment
{
    /**
     * Counts keyed by group or subgroup id, with key 0 holding the overall total. The background
     * task fills it, and both showResults and the GroupItem constructor read it to decide which
     * groups appear and with what count.
     */
    protected final Map<Integer, Integer> countsById = new HashMap<Integer, Integer>();
    /**
     * Counts keyed by category id; only positive counts are stored, so a missing key means the
     * category is hidden.
     */
    protected final Map<Integer, Integer> countsByCategory = new HashMap<Integer, Integer>();

    /**
     * Profile fetched during loading; only its top categories are used.
     */
    private Customer searchResult;
    /**
     * Up to five categories from the profile that also have results, sorted by name; when
     * non-empty they form an extra group shown first.
     */
    private List<Category> topCategories;
    private RecyclerView recyclerView;
    private FastAdapter adapter;
    private ItemAdapter wrapperAdapter;
    /**
     * Categories whose count is positive in the current load; used only to filter the profile's
     * top categories.
     */
    private List<Category> categories;
    private JSONObject filters;
    /**
     * Flat list of group, subgroup and category entries in display order, rebuilt on each
     * successful load; null until the first one.
     */
    private ArrayList<BaseItem> items;
    private View noResultsView;
    private Button saveButton;
    /**
     * Chooses the count endpoint and request format: 0 inventory counts, 1 service counts, 2
     * company counts; any other value fetches nothing.
     */
    private int countType;
    /**
     * The selection itself; row checkmarks and per-group selected counts are always recomputed
     * from this set. Membership depends on Category equality, since the same category is looked up
     * from the cache and held by several row objects.
     */
    private final Set<Category> selectedCategories = new HashSet<Category>();

    public CategorySelectFragment() {}

    /**
     * The filters travel as a JSON string because a Bundle cannot hold a JSONObject; filters must
     * not be null, since toString is called on it.
     */
    public static Fragment newInstance(JSONObject filters, int countType) {
        CategorySelectFragment searchFragment = new CategorySelectFragment();

        Bundle args = new Bundle();
        args.putString("Filters", filters.toString());
        args.putInt("CountType", countType);
        searchFragment.setArguments(args);

        return searchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any failure here is swallowed, so a bad argument leaves the fragment with whatever was
        // parsed before the failure.
        try {
            Bundle args = getArguments();
            filters = new JSONObject(args.getString("Filters"));
            countType = args.getInt("CountType");

            // CategoryId is a comma-separated string such as "3,17", which splits to "3" and "17"
            // and adds the cached categories for ids 3 and 17. A non-numeric part throws and stops
            // seeding at that point.
            if (filters.has("CategoryId")) {
                String matchId = filters.getString("CategoryId");
                if (!TextUtils.isEmpty(matchId)) {
                    for (String id : Arrays.asList(TextUtils.split(matchId, ","))){
                        selectedCategories.add(CachedApi.getCategory(Integer.parseInt(id)));
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loading starts only once the activity exists, because the background task casts
        // getActivity() to BaseActivity and asks it for location.
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_category_fragment_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset clears the set first, so updateSelectionCounts unticks every category row and sets
        // each group's selected count to zero before the button text changes.
        if (item.getItemId() == R.id.menu_reset) {
            selectedCategories.clear();
            updateSelectionCounts();
            updateSaveButton();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call starts a new task; it runs from onActivityCreated and again from
     * setSelectedCategories.
     */
    protected void loadData() {
        new LoadCategoriesTask().execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_group, container, false);

        progressView = view.findViewById(R.id.loading_overlay);
        noResultsView = view.findViewById(R.id.no_results);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new SlideDownAlphaAnimator());

        // Stable ids are enabled, so every item below is given an id through withIdentifier(...). Groups use
        // their group id times 1000, and categories use their own id.
        adapter = new FastAdapter<IItem>().withSelectOnLongClick(false).withSelectable(true).withMultiSelect(true);
        // The listener toggles membership in the set instead of reading the unchecked flag, so the
        // set stays the single record of selection. Group and subgroup rows are ignored, because
        // only category rows carry a category.
        adapter.withSelectionListener(new ISelectionListener() {
            @Override
            public void onSelectionChanged(IItem item, boolean unchecked) {
                if (item instanceof CategoryCountItem) {
                    Category category = ((CategoryCountItem)item).getCategory();

                    if (selectedCategories.contains(category)) {
                        selectedCategories.remove(category);
                    }
                    else {
                        selectedCategories.add(category);
                    }

                    updateSelectionCounts();
                    updateSaveButton();
                }
            }
        });

        // Rows are added through wrapperAdapter, while expanding, selection and refreshes go
        // through the wrapped FastAdapter.
        wrapperAdapter = new ItemAdapter<IItem>();
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(wrapperAdapter.wrap(adapter));

        saveButton = (Button)view.findViewById(R.id.save_button);
        // The saved result uses two shapes: an empty selection returns Clear=true instead of an
        // empty id string, and otherwise CategoryId holds the ids joined by commas, such as
        // "3,17". The order follows the set's iteration, not the order of taps.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                if (selectedCategories.isEmpty()) {
                    data.putExtra("Clear", true);

                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                else {
                    String[] ids = new String[selectedCategories.size()];
                    int index = 0;
                    for (Category category : selectedCategories) {
                        // Null entries, which can come from a cache lookup in onCreate, are
                        // skipped and do not take an index.
                        if (category != null) {
                            ids[index] = "" + category.getId();
                            index++;
                        }
                    }

                    data.putExtra("CategoryId", TextUtils.join(",", ids));
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    /**
     * For two selected categories the format string gets 2 and "Categories"; for one it gets 1 and
     * "Category".
     */
    private void updateSaveButton() {
        if (selectedCategories.size() == 0) {
            saveButton.setText(R.string.no_selected_categories);
        }
        else {
            saveButton.setText(getString(R.string.save_selected_categories, selectedCategories.size(),
                    selectedCategories.size() == 1 ? "Category" : "Categories"));
        }
    }

    /**
     * Replaces the selection and reloads. The progress shown here is hidden in showResults'
     * finally block once the rows have been rebuilt with the new selection.
     */
    public void setSelectedCategories(Set<Category> categories) {
        showProgress();

        selectedCategories.clear();
        selectedCategories.addAll(categories);
        updateSaveButton();

        loadData();
    }

    /**
     * Rows come in two shapes, group to subgroup to category or group directly to category, and
     * both are walked. Each category row's selected flag is brought in line with the set. Per
     * group, selected categories are gathered in a set so a category listed under two subgroups
     * counts once. The full refresh at the end redraws the changed checkmarks and counts.
     */
    private void updateSelectionCounts() {
        for(Object item : wrapperAdapter.getAdapterItems()) {
            if (item instanceof GroupCountItem) {
                GroupCountItem groupItem = (GroupCountItem)item;
                if (groupItem.getSubItems() != null) {
                    Set<Category> selected = new HashSet<Category>();

                    for(BaseCountItem subItem : groupItem.getSubItems()) {
                        if (subItem instanceof SubgroupCountItem) {
                            if (subItem.getSubItems() != null) {
                                for (BaseCountItem childItem : subItem.getSubItems()) {
                                    if (childItem instanceof CategoryCountItem) {
                                        CategoryCountItem categoryItem = (CategoryCountItem) childItem;
                                        if (selectedCategories.contains(categoryItem.getCategory())) {
                                            if (!categoryItem.isSelected()) {
                                                categoryItem.withSetSelected(true);
                                            }

                                            selected.add(categoryItem.getCategory());
                                        }
                                        else if (categoryItem.isSelected()) {
                                            categoryItem.withSetSelected(false);
                                        }
                                    }
                                }
                            }
                        }
                        else if (subItem instanceof CategoryCountItem) {
                            CategoryCountItem categoryItem = (CategoryCountItem) subItem;
                            if (selectedCategories.contains(categoryItem.getCategory())) {
                                if (!categoryItem.isSelected()) {
                                    categoryItem.withSetSelected(true);
                                }

                                selected.add(categoryItem.getCategory());
                            }
                            else if (categoryItem.isSelected()) {
                                categoryItem.withSetSelected(false);
                            }
                        }
                    }

                    groupItem.setSelectedCount(selected.size());
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns only the category entries from the flat list, and an empty list before the first
     * successful load.
     */
    public List<BaseItem> getCategoryItems() {
        List<BaseItem> result = new ArrayList<BaseItem>();
        if (items != null) {
            for (BaseItem item : items) {
                if (item instanceof CategoryItem) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Returns the fragment's own set, not a copy, so a caller that changes it changes the
     * selection without refreshing the rows.
     */
    public Set<Category> getSelectedCategories() {
        return selectedCategories;
    }

    @Override
    protected String getScreenName() {
        return "SelectGroup";
    }

    /**
     * Raw AsyncTask: fetchCategories runs on a worker thread and showResults on the main thread.
     * errorMessage carries a failure message from the first to the second.
     */
    private class LoadCategoriesTask extends AsyncTask
    {
        private String errorMessage;

        @Override
        protected Object doInBackground(Object[] params) {
            // loadData passes a Void array, which becomes params itself, so this cast holds.
            return fetchCategories((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Boolean)result);
        }

        @SuppressWarnings("unchecked")
        protected Boolean fetchCategories(Void... params) {
            try {
                // The lists are replaced, not cleared, so this run starts with no categories and
                // no top categories.
                categories = new ArrayList<Category>();
                topCategories = new ArrayList<Category>();
                // A reload counts afresh rather than adding onto the previous load's counts.
                countsById.clear();
                countsByCategory.clear();

                // Stays null for any count type other than 0, 1 or 2; aggregation is then skipped,
                // countsById stays empty and the no-results view is shown.
                List<Filter> counts = null;

                // Service counts send list filters as indexed keys: Suburbs [5, 9] becomes
                // district_id[0]=5 and district_id[1]=9, and each salon's "id" becomes
                // company_id[i]. Favorite and Vip are sent only when true.
                if (countType == 1) {
                    Map<String, String> options = new HashMap<String, String>();
                    // With no RegionId in the filters, the region currently selected in the app is
                    // used.
                    options.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));

                    if (filters.has("Suburbs")) {
                        JSONArray suburbs = filters.getJSONArray("Suburbs");
                        for (int i = 0; i < suburbs.length(); i++) {
                            options.put(String.format("district_id[%d]", i), "" + suburbs.getInt(i));
                        }
                    }

                    if (filters.has("Salons")) {
                        JSONArray salons = filters.getJSONArray("Salons");
                        for (int i = 0; i < salons.length(); i++) {
                            options.put(String.format("company_id[%d]", i), "" + salons.getJSONObject(i).getInt("id"));
                        }
                    }

                    if (filters.optBoolean("Favorite")) {
                        options.put("bookmarks", "1");
                    }

                    if (filters.optBoolean("Vip")) {
                        options.put("vip", "1");
                    }

                    // Coordinates are sent only with location permission and a known last
                    // location. The distance range is added only when both bounds exist, because
                    // it needs a position to measure from.
                    if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                        if (location != null) {

                            if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                                options.put("min_distance", "" + filters.getInt("MinDistance"));
                                options.put("max_distance", "" + filters.getInt("MaxDistance"));
                            }

                            options.put("latitude", "" + location.getLatitude());
                            options.put("longitude", "" + location.getLongitude());
                        }
                    }

                    counts = ((BaseActivity) getActivity()).getApiClient().getServiceCount(options);
                }
                else if (countType == 0) {
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("type", "category,total");
                    options.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));


                    if (filters.has("Suburbs")) {
                        JSONArray suburbs = filters.getJSONArray("Suburbs");
                        String[] ids = new String[suburbs.length()];
                        for (int i = 0; i < suburbs.length(); i++) {
                            ids[i] = "" + suburbs.getInt(i);
                        }
                        options.put("district_id", TextUtils.join(",", ids));
                    }

                    if (filters.has("Salons")) {
                        JSONArray salons = filters.getJSONArray("Salons");
                        String[] ids = new String[salons.length()];
                        for (int i = 0; i < salons.length(); i++) {
                            ids[i] = "" + salons.getJSONObject(i).getInt("id");
                        }
                        options.put("company_id", TextUtils.join(",", ids));
                    }

                    if (filters.has("Date")) {
                        TimeSlot.addDateFilter(options, filters);
                    }

                    if (filters.has("Favorite")) {
                        options.put("bookmarks", filters.getBoolean("Favorite") ? "1" : "0");
                    }

                    if (filters.has("Vip")) {
                        options.put("vip", filters.getBoolean("Vip") ? "1" : "0");
                    }

                    if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                        if (location != null) {

                            if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                                options.put("min_distance", "" + filters.getInt("MinDistance"));
                                options.put("max_distance", "" + filters.getInt("MaxDistance"));
                            }

                            options.put("latitude", "" + location.getLatitude());
                            options.put("longitude", "" + location.getLongitude());
                        }
                    }

                    counts = ((BaseActivity) getActivity()).getApiClient().getInventoryCount(options);
                }
                else if (countType == 2) {
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("type", "category,total");
                    options.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));

                    if (filters.has("Suburbs")) {
                        JSONArray suburbs = filters.getJSONArray("Suburbs");
                        for (int i = 0; i < suburbs.length(); i++) {
                            options.put(String.format("district_id[%d]", i), "" + suburbs.getInt(i));
                        }
                    }

                    if (filters.optBoolean("Favorite")) {
                        options.put("bookmarks", "1");
                    }

                    if (filters.optBoolean("Vip")) {
                        options.put("vip", "1");
                    }

                    if (LocationTracker.getInstance(getActivity()).hasPermission()) {
                        Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
                        if (location != null) {

                            if (filters.has("MinDistance") && filters.has("MaxDistance")) {
                                options.put("min_distance", "" + filters.getInt("MinDistance"));
                                options.put("max_distance", "" + filters.getInt("MaxDistance"));
                            }

                            options.put("latitude", "" + location.getLatitude());
                            options.put("longitude", "" + location.getLongitude());
                        }
                    }

                    counts = ((BaseActivity) getActivity()).getApiClient().getCompanyCount(options);
                }

                // Type 1 entries are per-category counts. For category 12 with count 4, the total
                // grows by 4 and countsByCategory gets 12→4. Every cached group listing 12
                // directly gets 4 more. Every subgroup listing 12 gets 4 more, and its parent
                // group gets 4 more just once, however many of its subgroups list 12.
                if (counts != null && !counts.isEmpty()) {
                    int total = 0;
                    for (Filter count : counts) {
                        if (count.getType() == 1) {
                            total += count.getCount();

                            Integer categoryId = count.getId();
                            // A zero count still walks the groups, adding nothing, but the
                            // category is neither stored nor listed.
                            if (count.getCount() > 0) {
                                countsByCategory.put(categoryId, count.getCount());
                                categories.add(CachedApi.getCategory(categoryId));
                            }

                            for (CategoryGroup group : CachedApi.getCachedGroups()) {
                                int id = group.getId();

                                if (group.getCategories() != null) {
                                    if (group.containsCategory(categoryId)) {
                                        countsById.put(id, countsById.containsKey(id) ? (countsById.get(id) + count.getCount()) : count.getCount());
                                    }
                                }

                                if (group.hasSubgroups()) {
                                    // The parent group is counted only once per category
                                    boolean foundParent = false;

                                    for (CategoryGroup subGroup : group.getSubgroups()) {
                                        int subId = subGroup.getId();

                                        if (subGroup.containsCategory(categoryId)) {
                                            countsById.put(subId, countsById.containsKey(subId) ? (countsById.get(subId) + count.getCount()) : count.getCount());

                                            if (!foundParent) {
                                                foundParent = true;
                                                countsById.put(id, countsById.containsKey(id) ? (countsById.get(id) + count.getCount()) : count.getCount());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The summed total is stored first as key 0. The second pass then lets the
                    // server's own figures win: a type 3 entry replaces the total, and a type 2
                    // entry replaces a group's summed count by its id.
                    countsById.put(0, total);

                    for (Filter count : counts) {
                        if (count.getType() == 3) {
                            countsById.put(0, count.getCount());
                        }
                        else if (count.getType() == 2) {
                            countsById.put(count.getId(), count.getCount());
                        }
                    }

                    // Profile top categories are kept only if they have results in this load, in
                    // profile order, until five are found; the five are then sorted by name.
                    searchResult = ((BaseActivity) getActivity()).getApiClient().getProfile();
                    if (searchResult != null) {
                        for (Category category : searchResult.getTopCategories()) {
                            if (!categories.contains(category)) {
                                continue;
                            }

                            topCategories.add(category);
                            if (topCategories.size() == 5) {
                                break;
                            }
                        }

                        if (topCategories.size() > 1) {
                            Collections.sort(topCategories, new Comparator<Category>() {
                                @Override
                                public int compare(Category lhs, Category rhs) {
                                    return compareByName(lhs, rhs);
                                }

                                public int compareByName(Category lhs, Category rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                        }
                    }
                }

                // Success includes an empty or missing count list; showResults then shows the
                // no-results view.
                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        protected void showResults(Boolean success) {
            // The task can finish after the fragment has been detached, and the views and
            // getString used below need it attached.
            if (!isAdded()) {
                return;
            }

            try {
                if (success) {
                    // Empty only when no counts came back, because any non-empty count list always
                    // stores key 0.
                    if (countsById.size() == 0) {
                        noResultsView.setVisibility(View.VISIBLE);
                    }
                    else {
                        List<GroupItem> groups = new ArrayList<GroupItem>();

                        // The top-categories group goes first, showing the overall total from key
                        // 0 as its count.
                        if (topCategories != null && !topCategories.isEmpty()) {
                            TopCategories tempGroup = new TopCategories(topCategories);
                            groups.add(new GroupItem(tempGroup, countsById.get(0)));
                        }

                        // Cached groups follow in cache order, and only those with a positive
                        // count.
                        for (CategoryGroup group : CachedApi.getCachedGroups()) {
                            int count = countsById.containsKey(group.getId()) ? countsById.get(group.getId()) : 0;
                            if (count > 0) {
                                groups.add(new GroupItem(group, count));
                            }
                        }

                        // Flattened order: each group, then each subgroup followed by its
                        // categories, then the group's own direct categories.
                        items = new ArrayList<BaseItem>();

                        for (BaseItem item : groups) {
                            GroupItem ag = (GroupItem) item;
                            items.add(ag);

                            if (ag.subGroups != null) {
                                for (GroupItem bg : ag.subGroups) {
                                    items.add(bg);

                                    if (bg.categories != null) {
                                        for (CategoryItem cg : bg.categories) {
                                            items.add(cg);
                                        }
                                    }
                                }
                            }

                            if (ag.categories != null) {
                                for (CategoryItem cg : ag.categories) {
                                    items.add(cg);
                                }
                            }
                        }

                        List<IItem> categoryItems = new ArrayList<IItem>(items.size());
                        FragmentActivity context = getActivity();

                        // Only top-level groups (parent null) become adapter rows; subgroups and
                        // categories are nested as sub-items and appear when a row is expanded.
                        // Group rows get their id times 1000, so group 7 gets 7000, keeping them
                        // apart from category rows, which use the category id.
                        for (BaseItem item : items) {
                            if (item instanceof GroupItem) {
                                GroupItem ag = (GroupItem) item;
                                if (ag.parent == null) {
                                    final Set<Category> selected = new HashSet<Category>();

                                    BaseCountItem countItem = (BaseCountItem) new GroupCountItem(context, ag).withIdentifier(ag.group.getId() * 1000);
                                    if (ag.subGroups != null) {
                                        List<BaseCountItem> subItems = new ArrayList<BaseCountItem>();
                                        for (GroupItem bg : ag.subGroups) {
                                            // A subgroup only exists with a positive count, but
                                            // its category list can still be empty when none of
                                            // its categories has a count.
                                            List<BaseCountItem> categories = new ArrayList<BaseCountItem>(bg.categories.size());
                                            for (CategoryItem cg : bg.categories) {
                                                // The initial checkmark comes from the selection
                                                // set, and selected categories are gathered per
                                                // group for the count shown on the group row.
                                                boolean isSelected = selectedCategories.contains(cg.category);
                                                categories.add((CategoryCountItem) new CategoryCountItem(context, cg).withSetSelected(isSelected).withIdentifier(cg.category.getId()));

                                                if (isSelected) {
                                                    selected.add(cg.category);
                                                }
                                            }

                                            subItems.add((BaseCountItem) new SubgroupCountItem(context, bg)
                                                    .withSubItems(categories)
                                                    .withIdentifier(bg.group.getId() * 1000));
                                        }

                                        countItem.withSubItems(subItems);
                                    }
                                    else {
                                        // ag.categories is never null, though it can be empty.
                                        List<BaseCountItem> categories = new ArrayList<BaseCountItem>(ag.categories.size());
                                        for (CategoryItem cg : ag.categories) {
                                            boolean isSelected = selectedCategories.contains(cg.category);
                                            categories.add((CategoryCountItem) new CategoryCountItem(context, cg).withSetSelected(isSelected).withIdentifier(cg.category.getId()));

                                            if (isSelected) {
                                                selected.add(cg.category);
                                            }
                                        }

                                        countItem.withSubItems(categories);
                                    }

                                    categoryItems.add(countItem);

                                    ((GroupCountItem)countItem).setSelectedCount(selected.size());
                                }
                            }
                        }

                        // Clearing first makes each load replace the rows instead of appending to
                        // them.
                        wrapperAdapter.clear();
                        wrapperAdapter.add(categoryItems);

                        // When a top-categories group exists it is at position 0, and expand(0) is
                        // applied to it.
                        if (topCategories != null && !topCategories.isEmpty()) {
                            adapter.expand(0);
                        }
                    }

                    // Runs after both outcomes of a successful load, so the button text matches
                    // the selection even when no results are shown.
                    updateSaveButton();
                } else {
                    // A load failure shows the exception message, or a generic message when the
                    // exception had none.
                    showDialog(getString(R.string.whoops),
                            errorMessage == null ? getString(R.string.unexpected_error) : errorMessage);
                }
            }
            finally {
                // In finally so the progress overlay is hidden even if building the rows throws.
                hideProgress();
            }
        }
    }

    /**
     * Common base for group and category entries, holding the count shown for them.
     */
    public static class BaseItem
    {
        public int count;
    }

    /**
     * A category with its positive count and the GroupItem that lists it.
     */
    public static class CategoryItem extends BaseItem
    {
        public Category category;
        public GroupItem group;

        public CategoryItem(Category category, int count, GroupItem group) {
            this.category = category;
            this.count = count;
            this.group = group;
        }

        /**
         * Restores only category and count; group stays null, and a JSON error leaves the fields
         * unset.
         */
        public CategoryItem(JSONObject savedData) {
            try {
                this.category = new Category(savedData.getJSONObject("category"));
                this.count = savedData.getInt("count");
            }
            catch (JSONException e) {
            }
        }

        /**
         * Writes category and count only, matching the JSON constructor; the owning group is not
         * saved.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("category", category.getJson());
                result.put("count", count);
            }
            catch (JSONException e) {
            }

            return result;
        }
    }

    /**
     * Non-static because its constructor reads the fragment's count maps, so it must be built
     * after the background task has filled them.
     */
    public class GroupItem extends BaseItem
    {
        public CategoryGroup group;
        public CategoryGroup parent;
        public List<GroupItem> subGroups;
        public List<CategoryItem> categories = new ArrayList<CategoryItem>();

        /**
         * Subgroups are built from countsById and kept only with a positive count; subGroups stays
         * null when none qualify. Categories are kept only with a positive count in
         * countsByCategory, and each one points back to this item.
         */
        public GroupItem(CategoryGroup group, int count) {
            this.group = group;
            this.count = count;

            if (group.hasSubgroups()) {
                List<GroupItem> subgroups = null;

                for (CategoryGroup subGroup : group.getSubgroups()) {
                    int subCount = countsById.containsKey(subGroup.getId()) ? countsById.get(subGroup.getId()) : 0;
                    if (subCount > 0) {
                        if (subgroups == null) {
                            subgroups = new ArrayList<GroupItem>();
                        }

                        subgroups.add(new GroupItem(subGroup, subCount, group));
                    }
                }

                if (subgroups != null && !subgroups.isEmpty()) {
                    subGroups = subgroups;
                }
            }

            // Unlike subGroups, categories stays empty rather than null when no category has a
            // positive count, as a server count can give a group a positive count without one.
            if (group.hasCategories()) {
                List<CategoryItem> categoryItems = null;
                for (Category category : group.getCategories()) {
                    int catCount = countsByCategory.containsKey(category.getId()) ? countsByCategory.get(category.getId()) : 0;
                    if (catCount > 0) {
                        if (categoryItems == null) {
                            categoryItems = new ArrayList<CategoryItem>();
                        }

                        categoryItems.add(new CategoryItem(category, catCount, this));
                    }
                }

                if (categoryItems != null && !categoryItems.isEmpty()) {
                    categories = categoryItems;
                }
            }
        }

        /**
         * Used for subgroups; a non-null parent is what keeps a subgroup from becoming a top-level
         * row in showResults.
         */
        public GroupItem(CategoryGroup group, int count, CategoryGroup parent) {
            this(group, count);
            this.parent = parent;
        }
    }

}
