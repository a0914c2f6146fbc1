/*
 * Extends ApiClient with a process-wide singleton and in-memory caches: profile, venue, service
 * and FAQ responses are kept for 15 minutes in responseCache, and reference data (countries,
 * regions, districts, categories, groups) lives in static fields that reset() does not clear.
 * Countries must be loaded before getRegionList, which builds the per-country region map from
 * them; getDistricts keeps that order. Category data is also stored through the app's content
 * provider and reused while its stored revision matches the server's. Writes that change the
 * profile or a service drop the matching cache entry, and a 401 for a signed-in user clears
 * credentials and the singleton and restarts MainActivity.
 */
package com.beldavex.mobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.beldavex.mobile.api.ApiClient;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.CategoryGroup;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.support.FaqActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedApi extends ApiClient
{
    private Activity activity;
    /**
     * Shared by every caller; reset() nulls it so the next getInstance call builds a new client.
     */
    protected static CachedApi instance;
    /**
     * Set from the profile in getProfile and read through isMember.
     */
    private static boolean member;
    private static List<Category> categories;
    private static List<CategoryGroup> groups;
    private static List<Country> countries;
    private static List<Country2> regions;
    private static List<Country2> activeRegions;
    private static Map<Integer, CategoryGroup> groupsById;
    private static Map<Integer, Category> categoriesById;
    private static Map<Integer, District> districtsById;
    private static Map<Integer, List<Country2>> regionsByCountry;
    /**
     * Keys are class names, with the numeric id appended for venues and services, so each id has
     * its own entry.
     */
    private static HashMap<String, CacheEntry> responseCache = new HashMap<String, CacheEntry>();

    public CachedApi(Context context) {
        super(context);
    }

    public CachedApi(Context context, String apiUser, String apiKey) {
        super(context, apiUser, apiKey);
    }

    /**
     * Each call rebinds the instance to the given activity, which onApiException uses to restart
     * the app.
     */
    public static CachedApi getInstance(Activity activity) {
        if (instance == null) {
            instance = new CachedApi(activity);
        }

        instance.setActivity(activity);
        return instance;
    }

    /* Returns the current instance, if any, without creating a new one. */
    public static CachedApi peekInstance() {
        return instance;
    }

    /**
     * The credentials are used only when no instance exists yet; an existing instance is returned
     * unchanged apart from its activity.
     */
    public static CachedApi getInstanceWithCredentials(Activity activity, String apiUser, String apiKey) {
        if (instance == null) {
            instance = new CachedApi(activity, apiUser, apiKey);
        }

        instance.setActivity(activity);
        return instance;
    }

    /**
     * Only the singleton and response cache are dropped; the static reference lists and maps
     * survive and are reused by the next instance.
     */
    public static void reset() {
        instance = null;
        try {
            responseCache.clear();
        } catch (Exception e) {}
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by every ApiException as it is built. When the server refuses the stored key of a
     * signed-in user (401), the session is over: the credentials are dropped and the current
     * screen returns to the start, as after logging out.
     */
    public void onApiException(ApiException e) {
        // Copied to a final local so the restart targets the activity current at the time of the
        // error even if setActivity runs later.
        final Activity current = activity;
        if (e.getErrorType() == ApiException.ApiType.UNAUTHORISED && isConfigured() && current != null) {
            // Removes the three stored credential entries, then resets the singleton so no later
            // call reuses the old key.
            context.getSharedPreferences(context.getString(R.string.app_preferences_file), Context.MODE_PRIVATE).edit()
                    .remove(context.getString(R.string.app_preferences_api_user_id))
                    .remove(context.getString(R.string.app_preferences_api_user))
                    .remove(context.getString(R.string.app_preferences_api_key))
                    .apply();
            reset();

            // Posted to the UI thread because the error may arrive on a background request thread.
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(current, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK removes the whole back stack, so Back cannot return
                    // to screens of the ended session.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    current.startActivity(intent);
                }
            });
        }
    }

    /**
     * A new push token has arrived: a signed-in device registers again so pushes reach it.
     */
    public void handleEmptyResult() throws ApiException {
        if (isConfigured()) {
            registerDevice();
        }
    }

    @Override
    public JSONArray getFaq() throws ApiException {
        try {
            // Short term cache of the FAQ list (15 minutes)
            CacheEntry cacheEntry = responseCache.get(FaqActivity.class.getName());
            // Entries younger than 900,000 ms (15 minutes) are served; one stored at time t is
            // still used at t+899,999 and refetched at t+900,000.
            if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.timestamp < 900000L) && (cacheEntry.value instanceof JSONArray)) {
                return (JSONArray) cacheEntry.value;
            } else {
                final JSONArray faqs = super.getFaq();
                responseCache.put(FaqActivity.class.getName(), new CacheEntry(faqs));
                return faqs;
            }

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // Non-API failures, such as a failed cast or parse, are wrapped so callers handle a
            // single exception type.
            throw new ApiException(e.getMessage(), ApiException.ApiType.ERROR);
        }
    }

    /**
     * Returns an empty list, not null, when the country has no regions. It relies on getRegionList
     * having run, since activeRegions is null until then.
     */
    public List<Country2> listActiveRegions(int countryId) {
        List<Country2> result = new ArrayList<Country2>();
        // Null here means the country has no entry in regionsByCountry, usually because
        // getRegionList has not run.
        List<Country2> regions = getRegionsForCountry(countryId);

        if (regions != null) {
            for (Country2 region : regions) {
                if (activeRegions.contains(region)) {
                    result.add(region);
                }
            }
        }

        return result;
    }

    /**
     * Returns null until getRegionList has filled the map, or when the id is unknown.
     */
    public static District getDistrict(int districtId) {
        if (districtsById != null) {
            return districtsById.get(districtId);
        }

        return null;
    }

    /**
     * Linear search over the loaded list; null when countries are not loaded or the id is absent.
     */
    public static Country getCountry(int countryId) {
        if (countries != null) {
            for (Country country : countries) {
                if (country.getId() == countryId) {
                    return country;
                }
            }
        }

        return null;
    }

    public static Country2 getRegion(int regionId) {
        if (regions != null) {
            for (Country2 region : regions) {
                if (region.getId() == regionId) {
                    return region;
                }
            }
        }

        return null;
    }

    public void invalidate(String key) {
        responseCache.remove(key);
    }

    public void clearCache() {
        responseCache.clear();
    }

    /**
     * Sends the requested module list and, when a last location is known, its coordinates and
     * accuracy as strings; a response that is not valid JSON yields null.
     */
    public JSONObject getPendingInfo() throws ApiException {
        HashMap params = new HashMap();
        params.put("modules", "default,booking,review,advertisement");

        Location lastLocation = LocationTracker.getInstance(context).getLastLocation(false);
        if (lastLocation != null) {
            params.put("latitude", "" + lastLocation.getLatitude());
            params.put("longitude", "" + lastLocation.getLongitude());
            params.put("accuracy", "" + lastLocation.getAccuracy());
        }

        String response = request("/user/pending", true, params);
        try {
            return new JSONObject(response);
        } catch (JSONException e) { }

        return null;
    }

    /**
     * Districts are filled only by getRegionList, so an empty or null map triggers a full region
     * load.
     */
    synchronized public Map<Integer, District> getDistricts() throws ApiException {
        if (districtsById == null || districtsById.isEmpty()) {
            if (countries == null || countries.isEmpty()) {
                // Countries are loaded first because getRegionList reads them to group regions by
                // country.
                getCountries();
            }
            getRegionList();
        }

        return districtsById;
    }

    @Override
    synchronized public List<Country> getCountries() throws ApiException {
        // Load only when nothing is cached yet
        if (countries == null || countries.isEmpty() || regionsByCountry == null || regionsByCountry.isEmpty()) {
            countries = super.getCountries();
            if (countries.isEmpty() == false) {
                Collections.sort(countries, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((Country) lhs, (Country) rhs);
                    }

                    public int compareByName (Country lhs, Country rhs) {
                        // String.compareTo is case-sensitive, so a name starting with a lowercase
                        // letter sorts after all names starting with an uppercase one.
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }


        }

        return countries;
    }

    synchronized public List<Country2> getRegionList() throws ApiException {
        // Load only when nothing is cached yet
        if (regions == null || regions.isEmpty() || districtsById == null || districtsById.isEmpty()) {
            // All four structures are replaced before parsing, so a failed or empty response
            // leaves them empty rather than holding stale data.
            regions = new ArrayList<Country2>();
            activeRegions = new ArrayList<Country2>();
            regionsByCountry = new HashMap<Integer, List<Country2>>();
            districtsById = new HashMap<Integer, District>();

            JSONArray regionsArray = super.getRegions();
            JSONObject regionObj;

            Country2 region;

            int numRegions = (regionsArray == null ? 0 : regionsArray.length());
            for (int i = 0; i < numRegions; i++) {
                regionObj = regionsArray.optJSONObject(i);
                if (regionObj != null) {
                    region = new Country2(regionObj);
                    regions.add(region);
                    if (region.hasServices()) {
                        // Only regions whose hasServices() is true become active; the
                        // active-region getters filter against this list.
                        activeRegions.add(region);
                    }

                    JSONArray districtsArray = regionObj.optJSONArray("districts");
                    if (districtsArray != null) {
                        District district;
                        for (int j = 0; j < districtsArray.length(); j++) {
                            // Each district records the id of its parent region, and districtsById
                            // spans all regions, so district ids are assumed unique across
                            // regions.
                            district = new District(districtsArray.optJSONObject(j), region.getId());
                            districtsById.put(district.getId(), district);
                        }
                    }
                }
            }

            if (regions.isEmpty() == false) {
                // Sorting happens before grouping, so each per-country list below is in name order
                // as well.
                Collections.sort(regions, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((Country2) lhs, (Country2) rhs);
                    }

                    public int compareByName (Country2 lhs, Country2 rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }

            List<Country2> regionSubset;

            // Every loaded country gets an entry, even an empty one, which lets
            // getRegionsForCountry tell a country without regions (empty list) from an unknown one
            // (null).
            for (Country country : countries) {
                int countryId = country.getId();
                regionSubset = new ArrayList<Country2>();
                regionsByCountry.put(countryId, regionSubset);

                for (Country2 regionChild : regions) {
                    if (regionChild.getCountryId() == countryId) {
                        regionSubset.add(regionChild);
                    }
                }
            }
        }

        return regions;
    }

    @Override
    public Venue getCompany(int id) throws ApiException {
        CacheEntry cacheEntry = responseCache.get(Venue.class.getName() + id);
        // A null response is stored but never served, since instanceof is false for null, so the
        // next call fetches again.
        if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.timestamp < 900000L) && (cacheEntry.value instanceof Venue)) {
            return (Venue) cacheEntry.value;
        } else {
            Venue company = super.getCompany(id);
            responseCache.put(Venue.class.getName() + id, new CacheEntry(company));
            return company;
        }
    }

    /**
     * Dropping the cached entry forces getProfile to go to the server; the flag has no effect on
     * this path.
     */
    public Customer refreshProfile(boolean wait) throws ApiException {
        invalidate(Customer.class.getName());

        return getProfile();
    }

    @Override
    public Customer getProfile() throws ApiException {
        CacheEntry cacheEntry = responseCache.get(Customer.class.getName());
        if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.timestamp < 900000L) && (cacheEntry.value instanceof Customer)) {
            return (Customer) cacheEntry.value;
        } else {
            Customer customer = super.getProfile();

            // Side data is taken from a freshly fetched profile only: the id goes into apiVersion,
            // which getUserId returns, the member flag is stored and the first name is saved to
            // preferences. Failures there are swallowed so the profile is still cached.
            if (customer != null) {
                try {
                    apiVersion = customer.getId();
                    member = customer.isVip();
                    context.getSharedPreferences(context.getString(R.string.app_preferences_file), Context.MODE_PRIVATE).edit().putString(context.getString(R.string.app_preferences_api_user_first_name), customer.getFirstName()).apply();
                } catch (Exception e) { }

                responseCache.put(Customer.class.getName(), new CacheEntry(customer));
            }

            return customer;
        }
    }

    /**
     * Never calls the server; returns null once the cached profile is older than 15 minutes or was
     * never loaded.
     */
    public static Customer getCachedProfile() {
        try {
            CacheEntry cacheEntry = responseCache.get(Customer.class.getName());
            if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.timestamp < 900000L) && (cacheEntry.value instanceof Customer)) {
                return (Customer) cacheEntry.value;
            }
        } catch (Exception e) {}

        return null;
    }

    @Override
    public boolean saveBookmark(long id) throws ApiException {
        // Drop the cached service so it is fetched again
        invalidate(Service.class.getName() + id);
        return super.saveBookmark(id);
    }

    @Override
    public boolean deleteBookmark(long id) throws ApiException {
        // Drop the cached service so it is fetched again
        invalidate(Service.class.getName() + id);
        return super.deleteBookmark(id);
    }

    @Override
    public JSONObject saveVoucher(String serial) throws ApiException {
        // A voucher can change profile data, so the cached profile is dropped and the next
        // getProfile refetches it.
        invalidate(Customer.class.getName());
        return super.saveVoucher(serial);
    }

    @Override
    public boolean purchaseGiftCard(JSONObject jsonObject) throws ApiException {
        invalidate(Customer.class.getName());
        return super.purchaseGiftCard(jsonObject);
    }

    public Customer updateProfileAndReload(String email, String password, String firstName, String lastName, String phoneNumber, String countryId, String regionId) throws ApiException {
        JSONObject result = super.updateProfile(email, password, firstName, lastName, phoneNumber, countryId, regionId);

        // Only a reply with success true clears the cached profile and records the new email
        // before reloading; otherwise null is returned and the cache is left as it was.
        if (result != null && result.optBoolean("success")) {
            responseCache.remove(Customer.class.getName());
            setApiUser(email);
            return getProfile();
        }

        return null;
    }

    @Override
    public Service getService(int id) throws ApiException {
        CacheEntry cacheEntry = responseCache.get(Service.class.getName() + id);
        if (cacheEntry != null && (System.currentTimeMillis() - cacheEntry.timestamp < 900000L) && (cacheEntry.value instanceof Service)) {
            return (Service) cacheEntry.value;
        } else {
            Service service = super.getService(id);
            responseCache.put(Service.class.getName() + id, new CacheEntry(service));
            return service;
        }
    }

    /**
     * Categories come from the content provider row for this URL when its stored revision equals
     * getCategoryRevision(); otherwise from the API, and a fresh response is written back to the
     * provider. Categories are parsed before groups because each group is built from
     * categoriesById. ApiException propagates, other failures are logged, and the current groups,
     * possibly null, are returned.
     */
    public List<CategoryGroup> loadGroups() throws ApiException {
        try {
            // Loading is skipped once both groups and categories hold data, so a revision change
            // on the server is picked up only after these lists are empty.
            if (groups == null || groups.isEmpty() || categories == null || categories.isEmpty()) {
                JSONObject json = null;
                boolean needsUpdate = false;

                // When categories in the cache are missing or not matching the current revision, get them from the API
                URL url = buildUrl(context, "/category/all", null, false);

                Cursor cursor = null;
                try {
                    cursor = context
                            .getContentResolver()
                            .query(
                                    BeldavexProvider.ApiCacheTable.contentUri,
                                    BeldavexProvider.ApiCacheTable.defaultProjection,
                                    "url LIKE ?",
                                    new String[] { url.toString() },
                                    null);

                    if (cursor != null && cursor.moveToFirst()) {
                        long revision = cursor.getLong(cursor.getColumnIndex("revision"));
                        // A stale revision leaves json null, which sends the request to the API
                        // below.
                        if (revision == super.getCategoryRevision()) {
                            String response = cursor.getString(cursor.getColumnIndex("response"));
                            json = new JSONObject(response);
                        }
                    }
                } catch (JSONException e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (json == null) {
                    json = super.getCategories();
                    if (json != null) {
                        // Set only for data fetched from the API, so a row read from the provider
                        // is not written back or sent to the service again.
                        needsUpdate = true;
                    }
                }

                if (needsUpdate) {
                    ContentValues item = new ContentValues();
                    item.put("date", System.currentTimeMillis());
                    item.put("url", url.toString());
                    item.put("revision", json.optLong("revision"));
                    item.put("response", json.toString());
                    context.getContentResolver().insert(BeldavexProvider.ApiCacheTable.contentUri, item);
                }

                JSONArray categoriesArray = json.optJSONArray("categories");
                Category category;
                int numCategories = (categoriesArray == null ? 0 : categoriesArray.length());

                if (numCategories > 0) {
                    categories = new ArrayList<Category>(numCategories);
                    categoriesById = new HashMap<Integer, Category>(numCategories);

                    // Null array items are skipped, so categories may hold fewer entries than
                    // numCategories.
                    for (int i = 0; i < numCategories; i++) {
                        JSONObject jsonObject = categoriesArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }

                        category = new Category(jsonObject);

                        categories.add(category);
                        categoriesById.put(category.getId(), category);
                    }

                    if (categories.isEmpty() == false) {
                        Collections.sort(categories, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByName((Category) lhs, (Category) rhs);
                            }

                            public int compareByName (Category lhs, Category rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                    }
                }

                JSONArray groupsArray = json.optJSONArray("groups");
                CategoryGroup group;
                int numGroups = (groupsArray == null ? 0 : groupsArray.length());

                if (numGroups > 0) {
                    groups = new ArrayList<CategoryGroup>(numGroups);
                    groupsById = new HashMap<Integer, CategoryGroup>(numGroups);

                    for (int i = 0; i < numGroups; i++) {
                        JSONObject jsonObject = groupsArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }
                        group = new CategoryGroup(jsonObject, categoriesById);
                        groups.add(group);
                        groupsById.put(group.getId(), group);

                        if (group.hasSubgroups()) {
                            for (CategoryGroup subgroup : group.getSubgroups()) {
                                // Subgroups are also indexed by id, so a lookup finds nested
                                // groups, while the groups list holds only top-level ones.
                                groupsById.put(subgroup.getId(), subgroup);
                            }
                        }
                    }

                    if (groups.isEmpty() == false) {
                        Collections.sort(groups, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByName((CategoryGroup) lhs, (CategoryGroup) rhs);
                            }

                            public int compareByName (CategoryGroup lhs, CategoryGroup rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                    }
                }

                // Fresh categories are handed to BeldavexIntentService as a JSON payload with
                // request id 1 and the category JSON array.
                if (needsUpdate) {
                    try {
                        Intent intentService = new Intent(context, BeldavexIntentService.class);
                        JSONObject object = new JSONObject();
                        object.put("RequestId", 1);
                        JSONArray categoriesArray2 = new JSONArray();
                        for (Category category2 : categories) {
                            categoriesArray2.put(category2.getJson());
                        }
                        object.put("Categories", categoriesArray2);

                        intentService.putExtra("JsonObject", object.toString());
                        BeldavexIntentService.enqueue(context, intentService);
                    } catch (JSONException e) {}
                }
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            AppUtils.logException(context, e);
        }

        return groups;
    }

    /**
     * When categories were never loaded, categoriesById is null and the caught exception turns the
     * lookup into null.
     */
    public static Category getCategory(int categoryId) {
        try {
            return categoriesById.get(categoryId);
        } catch (Exception e) { }

        return null;
    }

    public static List<CategoryGroup> getCachedGroups() {
        return groups;
    }

    public static int getUserId() {
        return apiVersion;
    }

    /**
     * Before countries are loaded, returns a fixed-size one-element list holding the selected
     * country, so callers must not add to it.
     */
    public static List<Country> getCountriesOrDefault() {
        if (countries == null) {
            return Arrays.asList(AppUtils.getSelectedCountry());
        } else {
            return countries;
        }
    }

    public static List<Country2> getRegionsForCountry(int id) {
        if (regionsByCountry != null && regionsByCountry.containsKey(id)) {
            return regionsByCountry.get(id);
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list, not null, for an unknown country or before regions are loaded.
     */
    public static List<Country2> getActiveRegionsForCountry(int id) {
        List<Country2> result = new ArrayList<Country2>();
        if (regionsByCountry != null && regionsByCountry.containsKey(id)) {
            for (Country2 region : regionsByCountry.get(id)) {
                if (activeRegions.contains(region)) {
                    result.add(region);
                }
            }
        }

        return result;
    }

    public static boolean isMember() {
        return member;
    }

    private static class CacheEntry {
        long timestamp;
        Object value;

        public CacheEntry(Object obj) {
            // The timestamp is taken at creation, so each put restarts the 15-minute lifetime for
            // that key.
            timestamp = System.currentTimeMillis();
            value = obj;
        }
    }
}
