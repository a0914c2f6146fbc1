/*
 * Tests three background jobs of the app, run on Robolectric through AppTestCase. The first is the
 * category load, which caches the API answer per revision and queues work to index category words.
 * The second is CachedApi's short-lived caching of the profile, company and FAQ answers. The third
 * is LocationTracker, which takes fixes while a screen is in front and stores the last one. The
 * tests clear statics with ReflectionHelpers to act like a new process, and run the queued service
 * work synchronously through JobHost.runWork so they can count it.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.beldavex.mobile.api.ApiClient;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.location.LocationTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** BeldavexIntentService's category word index, the provider's API cache, CachedApi's caches, location tracking. */
public class BackgroundJobsTest extends AppTestCase {

    @Test
    public void freshCategoriesAreCachedByRevisionAndIndexedForTheCategorySearch() throws Exception {
        CachedApi api = new CachedApi(context());
        // The revision is read before any load, because the cache row written by the load must
        // carry this same value.
        long revision = api.getCategoryRevision();
        // The first load finds no cache row, fetches from the API and queues exactly one work
        // item, the word indexing, which runWork then performs.
        loadCategoriesAfresh(api);
        assertEquals(1, JobHost.runWork());
        assertEquals(List.of(5L), searchCategories("shellac"));
        // The two-word query becomes "eyebrow* tint*", so one row must match both prefixes.
        assertEquals(List.of(9L), searchCategories("eyebrow tint"));
        // The table holds exactly one cache row, and it is stamped with the current revision.
        assertEquals(List.of(revision), cachedRevisions());

        // The next start reads the cached answer of the same revision and indexes nothing anew.
        ContentValues cached = new ContentValues();
        // Rewrites the cached JSON so it holds a single category with a marked name, which shows
        // whether the next load reads the cache or the API.
        cached.put("response", new JSONObject(cachedResponse()).put("categories", new JSONArray().put(new JSONObject()
                .put("id", 5).put("name", "Gel Manicure (cached)"))).toString());
        // With no selection the update touches every row, and at this point there is only the one.
        context().getContentResolver().update(BeldavexProvider.ApiCacheTable.contentUri, cached, null, null);
        loadCategoriesAfresh(api);
        // The marked name proves the load came from the cache, and no work is queued because the
        // revision matched.
        assertEquals("Gel Manicure (cached)", CachedApi.getCategory(5).getName());
        assertEquals(0, JobHost.runWork());

        // A cached answer of another revision is fetched again, replaces the old one and is indexed again.
        cached.clear();
        // One below the current revision makes the row stale, so the next load must treat it as
        // out of date.
        cached.put("revision", revision - 1);
        context().getContentResolver().update(BeldavexProvider.ApiCacheTable.contentUri, cached, null, null);
        loadCategoriesAfresh(api);
        // The API name is back, so the stale row was refetched, and one new indexing item was
        // queued for it.
        assertEquals("Gel Manicure", CachedApi.getCategory(5).getName());
        assertEquals(1, JobHost.runWork());
        // There is still a single row with the current revision, so the stale row was replaced
        // rather than joined by a second one.
        assertEquals(List.of(revision), cachedRevisions());
        // Right after a refresh the cache matches again, so this load indexes nothing.
        loadCategoriesAfresh(api);
        assertEquals(0, JobHost.runWork());
    }

    @Test
    public void profileCompanyAndFaqAnswersAreKeptForFifteenMinutes() throws Exception {
        signIn("jane@example.com", "secret123");
        // The API key comes from the fake server's login answer, so CachedApi and the plain
        // ApiClient below both call as the same user.
        String key = server.login("jane@example.com", "secret123").getString("api_key");
        CachedApi api = new CachedApi(context(), "jane@example.com", key);
        // This first call fills the cache that the later calls are checked against.
        assertEquals("Jane", api.getProfile().getFirstName());
        Venue company = api.getCompany(2);
        JSONArray faq = api.getFaq();

        // The name is changed on the server through a plain ApiClient that skips CachedApi, so
        // only the server sees the change.
        new ApiClient(context(), "jane@example.com", key).updateProfile(null, null, "Janet", null, null, null, null);
        assertEquals("Jane", api.getProfile().getFirstName());
        // assertSame shows that the very same cached objects come back, not new copies built from
        // a fresh answer.
        assertSame(company, api.getCompany(2));
        assertSame(faq, api.getFaq());

        // Each entry's timestamp is moved back 15 minutes, so by the next read every entry is at
        // least that old and must be fetched again.
        Map<String, Object> cache = ReflectionHelpers.getStaticField(CachedApi.class, "responseCache");
        for (Object entry : cache.values()) ReflectionHelpers.setField(entry, "timestamp", System.currentTimeMillis() - 15 * 60000L);
        assertEquals("Janet", api.getProfile().getFirstName());
        // The refreshed profile is also written into the app preferences under the first-name key.
        assertEquals("Janet", context().getSharedPreferences(context().getString(R.string.app_preferences_file), Context.MODE_PRIVATE)
                .getString(context().getString(R.string.app_preferences_api_user_first_name), null));
        assertNotSame(company, api.getCompany(2));
        assertNotSame(faq, api.getFaq());
    }

    @Test
    public void locationIsTrackedWhileTheAppIsInFrontAndItsLastFixKept() throws Exception {
        // The tracker needs the fine-location permission to read fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = context().getSystemService(LocationManager.class);
        // This last known GPS fix is what the tracker holds before any update arrives.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-36.85, 174.76));

        start(MainActivity.class, new android.content.Intent(context(), MainActivity.class));
        // Idling the main looper lets the started screen register the tracker for updates.
        shadowOf(Looper.getMainLooper()).idle();
        LocationTracker tracker = LocationTracker.getInstance(context());
        assertEquals(-36.85, tracker.getLastLocation(false).getLatitude(), 1e-9);

        // Simulated updates reach the tracker only after the looper runs, so each one is followed
        // by idle().
        shadowOf(manager).simulateLocation(fix(-41.29, 174.78));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-41.29, tracker.getLastLocation(false).getLatitude(), 1e-9);

        // In the background (500 ms after the last screen pauses) no fixes are taken.
        controllers.get(0).pause();
        // Pausing the only screen and waiting 500 ms moves the app to the background, so the fix
        // that follows must be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(manager).simulateLocation(fix(-43.53, 172.63));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-41.29, tracker.getLastLocation(false).getLatitude(), 1e-9);

        // The next process starts from the stored fix.
        ReflectionHelpers.setStaticField(LocationTracker.class, "instance", null);
        // With the singleton cleared, a fresh instance called with true returns the stored fix,
        // and both coordinates match the last fix taken in front.
        Location stored = LocationTracker.getInstance(context()).getLastLocation(true);
        assertEquals(-41.29, stored.getLatitude(), 1e-9);
        assertEquals(174.78, stored.getLongitude(), 1e-9);
    }

    /** As in a new process: the categories CachedApi keeps in its statics are gone, so loadGroups reads the cache or the API. */
    private static void loadCategoriesAfresh(CachedApi api) throws Exception {
        // Both statics are cleared, so loadGroups cannot use categories already held in memory.
        ReflectionHelpers.setStaticField(CachedApi.class, "groups", null);
        ReflectionHelpers.setStaticField(CachedApi.class, "categories", null);
        assertTrue(!api.loadGroups().isEmpty());
    }

    /** The categories the category search finds for the text, with the query it runs. */
    private List<Long> searchCategories(String text) {
        List<Long> ids = new ArrayList<>();
        // Each space becomes "* " and a trailing "*" is added, so every word is matched as a
        // prefix, for example "eyebrow tint" gives "word MATCH 'eyebrow* tint*'".
        try (Cursor c = context().getContentResolver().query(BeldavexProvider.CategoryWordsTable.contentUri,
                BeldavexProvider.CategoryWordsTable.idProjection, "word MATCH '" + text.replace(" ", "* ") + "*'", null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndex("category_id")));
        }
        return ids;
    }

    private List<Long> cachedRevisions() {
        List<Long> revisions = new ArrayList<>();
        // Reads the revision of every row in the API cache table, so a test can tell one row from
        // several.
        try (Cursor c = context().getContentResolver().query(BeldavexProvider.ApiCacheTable.contentUri, BeldavexProvider.ApiCacheTable.defaultProjection, null, null, null)) {
            while (c.moveToNext()) revisions.add(c.getLong(c.getColumnIndex("revision")));
        }
        return revisions;
    }

    private String cachedResponse() {
        try (Cursor c = context().getContentResolver().query(BeldavexProvider.ApiCacheTable.contentUri, BeldavexProvider.ApiCacheTable.defaultProjection, null, null, null)) {
            // Assumes the table has at least one row, as it does after a load.
            c.moveToFirst();
            return c.getString(c.getColumnIndex("response"));
        }
    }

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
