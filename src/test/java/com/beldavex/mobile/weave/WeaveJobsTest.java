/*
 * Runs the appointment search, starting from Home's Instant book tile or a saved-search link. It
 * covers the day-grouped, paged results and their map, and the what, where, when and who pickers.
 * Each picker is opened with next or a SearchTestCase helper and driven by taps, calendar days or
 * search text. Its result is handed back through finishInto, which pauses the caller, delivers the
 * result and resumes it. Waits are written as waitFor conditions on labels or adapter contents,
 * since the results reload after each change.
 */
package com.beldavex.mobile.weave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.JobHost;
import com.beldavex.mobile.R;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.filter.SelectSuburbsActivity;
import com.beldavex.mobile.instantbook.EndOfResultsItem;
import com.beldavex.mobile.instantbook.HeroItem;
import com.beldavex.mobile.model.Advertisement;
import com.beldavex.mobile.salons.SalonsMapActivity;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.IItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Appointment results and the what / where / when / who pickers. */
public class WeaveJobsTest extends SearchTestCase {

    /**
     * Checks the first page of 50, the sticky day headers, paging up to the end marker, day order
     * over all rows, and that the map gets exactly the salons of those rows.
     */
    @Test
    public void resultsAreGroupedByDayPagedAndShownOnTheMap() throws Exception {
        Activity weave = openInstantBook();
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) list.getAdapter();
        assertEquals("Instant Book", weave.getTitle().toString());
        assertEquals(50, rows.getItemCount());

        // Sticky day headers: the first day is today or tomorrow; rows stay in day order.
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0);
        // The header at position 0 names a relative day; the one at 49, the last row of the first
        // page, has a short weekday, day and month form.
        String first = ((TextView) headers.getHeaderView(list, 0)).getText().toString();
        assertTrue(first, first.equals("Today") || first.equals("Tomorrow"));
        String last = ((TextView) headers.getHeaderView(list, 49)).getText().toString();
        assertTrue(last, last.matches("\\w{3} \\d{1,2} \\w{3}"));

        // Scrolling to the end loads the next pages of 50 until the end marker.
        while (!(rows.getItem(rows.getItemCount() - 1) instanceof EndOfResultsItem)) {
            int shown = rows.getItemCount();
            list.scrollToPosition(shown - 1);
            layout(weave);
            waitFor("the next page", () -> rows.getItemCount() > shown);
        }
        // More than 100 rows needs at least two loaded pages plus the end marker: 50 + 50 + 1 =
        // 101.
        assertTrue(rows.getItemCount() > 100);
        long day = 0;
        Set<Integer> salons = new HashSet<>();
        // The last row, the end marker, is skipped, and every other row is cast to ServiceItem;
        // start-of-day times must never go down, and salon ids are gathered for the map check.
        for (int i = 0; i < rows.getItemCount() - 1; i++) {
            IItem item = rows.getItem(i);
            long itemDay = ((ServiceItem) item).getService().getDateMillisStartOfDay();
            assertTrue(itemDay >= day);
            day = itemDay;
            salons.add(((ServiceItem) item).getService().getCompany().getId());
        }

        // The map opens on the salons that have these appointments.
        click(weave, R.id.map_button);
        Activity map = next(SalonsMapActivity.class);
        JSONArray onMap = new JSONArray(map.getIntent().getStringExtra("Salons"));
        Set<Integer> mapped = new HashSet<>();
        for (int i = 0; i < onMap.length(); i++) mapped.add(onMap.getJSONObject(i).getInt("id"));
        assertEquals(salons, mapped);
        // The map opens with an empty list of selected salons.
        assertEquals("[]", map.getIntent().getStringExtra("SelectedSalons"));
    }

    /**
     * Opens a saved search from a Home advertisement whose deep link names filter 1 and a hero
     * image served by the test server.
     */
    @Test
    public void savedSearchOpensWithItsHeroAndCount() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        String hero = server.url() + "/img/hero";
        home.openService(new Advertisement(new JSONObject().put("deeplink_url", "beldavex://availability?filter_id=1&image=" + hero)));
        Activity weave = next(WeaveActivity.class);
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        // The title becomes the result count once loaded, so waiting for " results" waits for
        // both.
        waitFor("results and their count", () -> weave.getTitle().toString().endsWith(" results"));
        AbstractAdapter<?> rows = (AbstractAdapter<?>) list.getAdapter();

        // Saved search 1: nails (categories 5 and 6) in the coming week, under the hero image.
        assertTrue(rows.getItem(0) instanceof HeroItem);
        assertEquals(View.GONE, weave.findViewById(R.id.weave_filter).getVisibility());
        int count = 0;
        // Starts at 1, past the hero row, and counts only ServiceItem rows; each must be in
        // category 5 or 6, and 12 such rows would have to give the title "12 results".
        for (int i = 1; i < rows.getItemCount(); i++) {
            if (rows.getItem(i) instanceof ServiceItem) {
                count++;
                int category = ((ServiceItem) rows.getItem(i)).getService().getCategoryId();
                assertTrue(category == 5 || category == 6);
            }
        }
        assertEquals(count + " results", weave.getTitle().toString());
    }

    /**
     * Picks Men's Cut from the category tree and Gel Manicure by word search, then checks the
     * results hold just those two categories.
     */
    @Test
    public void whatPickerNarrowsToCategoriesFoundInTheTreeAndByWord() throws Exception {
        Activity weave = openInstantBook();
        Activity what = openCategories(weave, R.id.what_button);
        RecyclerView tree = what.findViewById(R.id.recycler_view);
        assertTrue(screen(what), screen(what).contains("Your Top Categories\nGel Manicure\n"));

        // Hair > Cuts > Men's Cut, with its count of appointments.
        row(tree, "Hair").performClick();
        layout(what);
        row(tree, "Cuts").performClick();
        layout(what);
        // The leaf row shows its name and then its appointment count on its own line.
        assertTrue(texts(row(tree, "Men's Cut")).matches("Men's Cut\n\\d+\n"));
        row(tree, "Men's Cut").performClick();
        // The top-level Hair row now reports one pick under it.
        assertTrue(screen(what), screen(what).contains("Hair\n1 selected\n"));

        // The word search finds Gel Manicure by its keyword "shellac" (the index the background job built).
        JobHost.runWork();
        shadowOf(what).clickMenuItem(R.id.menu_search);
        // idleFor moves the main looper's clock 400 and 600 ms so the delayed work after opening
        // search and typing runs; waitFor alone moves it only 20 ms per step.
        idleFor(400);
        ((EditText) what.findViewById(R.id.search_text)).setText("shell");
        idleFor(600);
        ListView found = what.findViewById(android.R.id.list);
        waitFor("the words found", () -> found.getAdapter() != null);
        layout(what);
        assertEquals(1, found.getAdapter().getCount());
        // A click at position 0 with the Gel Manicure row as its view.
        found.performItemClick(row(found, "Gel Manicure"), 0, 5);
        shadowOf(what).clickMenuItem(R.id.menu_search);
        // Closing the search returns to the tree, whose save button counts both picks.
        waitFor("the tree again", () -> screen(what).contains("Save 2 Categories"));

        click(what, R.id.save_button);
        finishInto(what, weave);
        // First the what label reports both picks; then the rows must start with a result and hold
        // only categories 2 and 5.
        waitFor("the results of both", () -> ((TextView) weave.findViewById(R.id.what_button)).getText().toString().equals("2 categories"));
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) list.getAdapter();
        waitFor("the results of both", () -> rows.getItem(0) instanceof ServiceItem
                && categoriesOf(rows).equals(new HashSet<>(Arrays.asList(2, 5))));
    }

    /**
     * Gathers the category ids of ServiceItem rows only, skipping other row types such as the end
     * marker or a hero.
     */
    private static Set<Integer> categoriesOf(AbstractAdapter<?> rows) {
        Set<Integer> categories = new HashSet<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getItem(i) instanceof ServiceItem) categories.add(((ServiceItem) rows.getItem(i)).getService().getCategoryId());
        }
        return categories;
    }

    /**
     * Chooses two suburbs, ticks a top salon and adds a salon by search, then checks the results
     * come only from the two chosen salons. It ends by resetting and picking a top salon
     * elsewhere.
     */
    @Test
    public void wherePickerTakesSuburbsTopSalonsAndPickedSalons() throws Exception {
        Activity weave = openInstantBook();
        click(weave, R.id.where_button);
        Activity where = next(WeaveWhereActivity.class);
        assertTrue(screen(where), screen(where).contains("Suburbs\nAny\nSalons\nAny\nHarbour Nails & Beauty\nKowhai Hair Studio\n"));

        // Suburbs with their salon counts.
        Activity suburbs = openList(where, R.id.suburbs, SelectSuburbsActivity.class);
        ListView suburbRows = suburbs.findViewById(android.R.id.list);
        // Each of the three suburbs shows a count of one salon.
        assertTrue(screen(suburbs), screen(suburbs).contains("Ponsonby\n1 salon\nParnell\n1 salon\nTakapuna\n1 salon\n"));
        // The tap goes to the suburb view inside the row, not to the row itself.
        row(suburbRows, "Parnell").findViewById(R.id.suburb).performClick();
        row(suburbRows, "Takapuna").findViewById(R.id.suburb).performClick();
        assertEquals("Select suburbs (2)", suburbs.getTitle().toString());
        click(suburbs, R.id.save_selection_button);
        finishInto(suburbs, where);
        assertTrue(screen(where), screen(where).contains("Suburbs\n2 suburbs\n"));

        // A top salon ticked, then the salons picker lists the salons of those suburbs.
        row(where.findViewById(R.id.recycler_view), "Harbour").performClick();
        Activity salons = openList(where, R.id.salons, SelectSalonsActivity.class);
        ListView salonRows = salons.findViewById(android.R.id.list);
        // Two salons are listed for the two chosen suburbs, and the salon ticked on the where
        // screen comes in already selected.
        assertEquals(2, salonRows.getAdapter().getCount());
        assertTrue(screen(salons), screen(salons).contains("1 salon selected"));
        // Its search finds a salon by a word of its name, and a tap adds it to the selection.
        shadowOf(salons).clickMenuItem(R.id.menu_search);
        idleFor(400);
        ((EditText) salons.findViewById(R.id.search_text)).setText("barber");
        idleFor(600);
        // Search results live in the fragment tagged Search, whose own list is read in place of
        // android.R.id.list.
        ListView found = ((SearchSalonsFragment) ((SelectSalonsActivity) salons).getSupportFragmentManager().findFragmentByTag("Search")).getListView();
        waitFor("the salons found", () -> found.getAdapter() != null);
        layout(salons);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(row(found, "Parnell Barber Co."), 0, 0);
        // The found salon joins the one already chosen, making 2.
        assertTrue(screen(salons), screen(salons).contains("2 salons selected"));
        click(salons, R.id.save_selection_button);
        finishInto(salons, where);
        assertTrue(screen(where), screen(where).contains("Salons\n2 salons\n"));

        click(where, R.id.save_button);
        finishInto(where, weave);
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) list.getAdapter();
        waitFor("the results there", () -> ((TextView) weave.findViewById(R.id.where_button)).getText().toString().equals("2 salons"));
        Set<String> shown = new HashSet<>();
        // Only ServiceItem rows are read, and their salon names must be exactly the two chosen
        // salons.
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getItem(i) instanceof ServiceItem) shown.add(((ServiceItem) rows.getItem(i)).getService().getCompany().getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Harbour Nails & Beauty", "Parnell Barber Co.")), shown);

        // Reset, then a top salon outside those suburbs: the results are at that salon, the old suburbs gone.
        click(weave, R.id.where_button);
        Activity again = next(WeaveWhereActivity.class);
        // Reset puts both suburbs and salons back to Any.
        shadowOf(again).clickMenuItem(R.id.menu_reset);
        assertTrue(screen(again), screen(again).contains("Suburbs\nAny\nSalons\nAny\n"));
        row(again.findViewById(R.id.recycler_view), "Kowhai").performClick();
        click(again, R.id.save_button);
        finishInto(again, weave);
        // The first result must be at the newly picked salon, so the earlier suburbs no longer
        // narrow the search.
        waitFor("the results at Kowhai", () -> rows.getItem(0) instanceof ServiceItem
                && ((ServiceItem) rows.getItem(0)).getService().getCompany().getName().equals("Kowhai Hair Studio"));
    }

    /**
     * Picks two days ahead and checks the results fall on exactly two days. It then adds a day 20
     * out, past the times the salons offer, to reach the empty state and clear it.
     */
    @Test
    public void whenPickerTakesDaysAndNoneLeavesTheEmptyStateToClear() throws Exception {
        Activity weave = openInstantBook();
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) list.getAdapter();

        click(weave, R.id.when_button);
        Activity when = next(WhenDayActivity.class);
        assertEquals("Select dates", title(when));
        // tapDay counts days from today on the device clock that SearchTestCase sets.
        tapDay(when, 2);
        tapDay(when, 3);
        click(when, R.id.save_button);
        finishInto(when, weave);
        waitFor("two days", () -> ((TextView) weave.findViewById(R.id.when_button)).getText().toString().equals("2 dates"));
        Set<Long> days = new HashSet<>();
        // The last row is skipped as the end marker, and days are compared by each appointment's
        // start-of-day time.
        for (int i = 0; i < rows.getItemCount() - 1; i++) days.add(((ServiceItem) rows.getItem(i)).getService().getDateMillisStartOfDay());
        assertEquals(2, days.size());

        // Past the two weeks the salons have times for: no appointments, and "Clear filter" starts over.
        click(weave, R.id.when_button);
        when = next(WhenDayActivity.class);
        tapDay(when, 2);
        tapDay(when, 3);
        tapDay(when, 20);
        click(when, R.id.save_button);
        finishInto(when, weave);
        // An empty result set shows the empty view with its hint.
        waitFor("no results", () -> weave.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("No appointments match your search.", ((TextView) weave.findViewById(R.id.empty_hint)).getText().toString());
        click(weave, R.id.clear_filter_button);
        // Clear filter brings back the first page of 50, resets the when label and hides the empty
        // view.
        waitFor("all results again", () -> rows.getItemCount() == 50);
        assertEquals("When", ((TextView) weave.findViewById(R.id.when_button)).getText().toString());
        assertEquals(View.GONE, weave.findViewById(android.R.id.empty).getVisibility());
    }

    /**
     * Opens a result row's service screen, picks a stylist in the who picker and checks the choice
     * comes back to the service screen.
     */
    @Test
    public void whoPickerReturnsTheStylistToTheAppointmentFinder() throws Exception {
        Activity weave = openInstantBook();
        RecyclerView list = weave.findViewById(R.id.recycler_view);
        row(list, "Women's cut & blow-dry").performClick();
        Activity finder = next(ServiceDetailActivity.class);
        // The stylist selector appears only once the service loads, so the wait needs it both
        // present and shown.
        waitFor("the service", () -> finder.findViewById(R.id.stylist_select) != null && finder.findViewById(R.id.stylist_select).isShown());
        click(finder, R.id.stylist_select);
        Activity who = next(WhoActivity.class);
        assertEquals("Who?", title(who));
        String stylists = screen(who);
        assertTrue(stylists, stylists.contains("Aroha Ngata") && stylists.contains("Liam Chen") && stylists.contains("Any"));
        row(who.findViewById(R.id.stylist_list), "Liam Chen").findViewById(R.id.parent_layout).performClick();
        // The result intent is already set by the tap, before finishInto, with the picked
        // stylist's id, 2.
        assertEquals(2, shadowOf(who).getResultIntent().getIntExtra("SelectedStylistId", 0));
        finishInto(who, finder);
        assertTrue(screen(finder), ((TextView) finder.findViewById(R.id.stylist_select_text)).getText().toString().contains("Liam"));
    }
}
