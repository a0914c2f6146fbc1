/*
 * Exercises the filter screen opened from the instant-book list, the salons list and a salon's
 * services list. After each change the screen reloads, and its Save button doubles as a live
 * count, relabelled "Show N Results", "Show N Salons", "Show N Services" or "No results". For that
 * reason the tests wait for the label before reading it. Pickers are opened from filter rows and
 * closed with finishInto, which returns their choice. Saved filters go back to the list, whose
 * rows are then checked against the count the button promised.
 */
package com.beldavex.mobile.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.R;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.salons.SalonServicesActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.weave.SearchTestCase;
import com.beldavex.mobile.weave.ServiceItem;
import com.beldavex.mobile.weave.WhenDayActivity;
import com.mikepenz.fastadapter.AbstractAdapter;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;

/** The filter screens: options, live counts, reset, the country, region and suburb pickers. */
public class FilterJobsTest extends SearchTestCase {

    /**
     * The view must be a TextView; any other view type throws ClassCastException.
     */
    private static String label(Activity filter, int id) {
        return ((TextView) filter.findViewById(id)).getText().toString();
    }

    /** The live count on the Save button, once it is shown. */
    private String count(Activity filter) throws InterruptedException {
        // Both conditions are needed. The progress view being gone means the reload finished, and
        // the Show prefix rules out "No results". waitFor fails the test if they never hold
        // together.
        waitFor("the count", () -> filter.findViewById(R.id.progress).getVisibility() == View.GONE && label(filter, R.id.save_button).startsWith("Show"));
        return label(filter, R.id.save_button);
    }

    private Activity openFilter(Activity weave) throws Exception {
        click(weave, R.id.filter_button);
        // Returns the FilterActivity that the filter button started.
        return next(FilterActivity.class);
    }

    @Test
    public void appointmentFilterCountsLiveResetsAndNarrowsTheResults() throws Exception {
        Activity weave = openInstantBook();
        Activity filter = openFilter(weave);
        assertEquals("Filter appointments", title(filter));
        // The unfiltered count is the baseline that every reset must bring back exactly.
        String all = count(filter);
        assertTrue(all, all.matches("Show \\d+ Results"));
        // By default the country, region and each Any row appear in this order.
        assertTrue(screen(filter), screen(filter).contains("Country\nNew Zealand\nRegion\nAuckland\nSuburbs\nAny\nWhen\nAny\nCategory\nAny\n"));

        // On sale only counts the sale appointments alone.
        ((Switch) filter.findViewById(R.id.sale_switch)).setChecked(true);
        // Waits for a different number, not necessarily a lower one, and rejects the baseline.
        waitFor("the sale count", () -> label(filter, R.id.save_button).matches("Show \\d+ Results") && !label(filter, R.id.save_button).equals(all));
        ((Switch) filter.findViewById(R.id.sale_switch)).setChecked(false);
        waitFor("the count again", () -> label(filter, R.id.save_button).equals(all));

        // VIP only counts fewer; a suburb on top fewer again; Reset brings back the defaults.
        ((Switch) filter.findViewById(R.id.vip_switch)).setChecked(true);
        // Waiting for the change first means count below reads the finished VIP total.
        waitFor("the VIP count", () -> !label(filter, R.id.save_button).equals(all));
        String vip = count(filter);
        Activity suburbs = openList(filter, R.id.filter_suburb, SelectSuburbsActivity.class);
        ListView suburbRows = suburbs.findViewById(android.R.id.list);
        // The click goes to the row's suburb view rather than the row itself.
        row(suburbRows, "Ponsonby").findViewById(R.id.suburb).performClick();
        click(suburbs, R.id.save_selection_button);
        finishInto(suburbs, filter);
        assertEquals("Ponsonby", label(filter, R.id.suburbs_label));
        waitFor("the count in Ponsonby", () -> !label(filter, R.id.save_button).equals(vip));
        // One reset clears both the suburb and the VIP switch.
        shadowOf(filter).clickMenuItem(R.id.menu_reset);
        waitFor("the count again", () -> label(filter, R.id.save_button).equals(all));
        assertEquals("Any", label(filter, R.id.suburbs_label));
        assertFalse(((Switch) filter.findViewById(R.id.vip_switch)).isChecked());

        // Sorting by VIP turns VIP only on; saved, the results show the VIP appointments the count promised.
        click(filter, R.id.sort_vip);
        // Sorting by VIP also turns VIP only on, so the count returns to the VIP total seen before
        // the suburb was added.
        assertTrue(((Switch) filter.findViewById(R.id.vip_switch)).isChecked());
        waitFor("the VIP count", () -> label(filter, R.id.save_button).equals(vip));
        click(filter, R.id.save_button);
        finishInto(filter, weave);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) ((RecyclerView) weave.findViewById(R.id.recycler_view)).getAdapter();
        // The adapter holds one item beyond the results, so item count minus one must match the
        // promise. For example, "Show 2 Results" needs three items.
        waitFor("the VIP results", () -> vip.equals("Show " + (rows.getItemCount() - 1) + " Results"));
        // The VIP services of Auckland: Balayage & toner, Brow shape & tint.
        for (int i = 0; i < rows.getItemCount() - 1; i++) {
            // Each result row is a ServiceItem, and its service id must be 102 or 106.
            int service = ((ServiceItem) rows.getItem(i)).getService().getId();
            assertTrue(service == 102 || service == 106);
        }
        // After saving with only VIP on, the badge reads 1.
        assertEquals("1", label(weave, R.id.filter_badge));
    }

    @Test
    public void categoryAndDayPickersSetAndClearTheirFilter() throws Exception {
        Activity filter = openFilter(openInstantBook());
        String all = count(filter);

        Activity what = openCategories(filter, R.id.filter_category);
        // Picking one category must change the count from the baseline.
        row(what.findViewById(R.id.recycler_view), "Gel Manicure").performClick();
        click(what, R.id.save_button);
        finishInto(what, filter);
        assertEquals("Gel Manicure", label(filter, R.id.category_label));
        waitFor("the count of one category", () -> !label(filter, R.id.save_button).equals(all));

        // Nothing picked comes back as "Clear": any category again.
        what = openCategories(filter, R.id.filter_category);
        // Resetting inside the picker empties its selection; saving that empty selection sets the
        // row back to Any.
        shadowOf(what).clickMenuItem(R.id.menu_reset);
        click(what, R.id.save_button);
        finishInto(what, filter);
        assertEquals("Any", label(filter, R.id.category_label));
        waitFor("the count of all", () -> label(filter, R.id.save_button).equals(all));

        click(filter, R.id.filter_time);
        Activity when = next(WhenDayActivity.class);
        // Picking a day makes the row read a weekday name, a day number and a three-letter month.
        tapDay(when, 1);
        click(when, R.id.save_button);
        finishInto(when, filter);
        assertTrue(label(filter, R.id.time_label), label(filter, R.id.time_label).matches("\\w+day \\d+ \\w{3}"));
        waitFor("the count of a day", () -> !label(filter, R.id.save_button).equals(all));
        click(filter, R.id.filter_time);
        when = next(WhenDayActivity.class);
        // Resetting the day picker clears the day just as the category reset did.
        shadowOf(when).clickMenuItem(R.id.menu_reset);
        click(when, R.id.save_button);
        finishInto(when, filter);
        assertEquals("Any", label(filter, R.id.time_label));
        waitFor("the count of all", () -> label(filter, R.id.save_button).equals(all));
        click(filter, R.id.save_button);
        // With category and day cleared, the saved Filters extra holds only region 1 and name
        // order. Both sides go through JSONObject, so they compare as JSON text.
        assertEquals(new JSONObject().put("RegionId", 1).put("SortOrder", "name").toString(),
                new JSONObject(shadowOf(filter).getResultIntent().getStringExtra("Filters")).toString());
    }

    @Test
    public void countryAndRegionPickersMoveTheSearch() throws Exception {
        Activity weave = openInstantBook();
        Activity filter = openFilter(weave);
        // Waits for the first load to finish before the country is changed.
        count(filter);

        Activity countries = openList(filter, R.id.filter_country, CountrySelectActivity.class);
        ListView countryRows = countries.findViewById(android.R.id.list);
        assertTrue(screen(countries), screen(countries).contains("Australia\nNew Zealand\n"));
        // Choosing Australia also moves the region row to its own region.
        countryRows.performItemClick(row(countryRows, "Australia"), 0, 0);
        finishInto(countries, filter);
        assertEquals("Australia", label(filter, R.id.country_label));
        assertEquals("Sydney", label(filter, R.id.region_label));

        Activity regions = openList(filter, R.id.filter_region, RegionSelectActivity.class);
        ListView regionRows = regions.findViewById(android.R.id.list);
        // Only one region is listed under this country.
        assertEquals("Sydney\n", texts(regionRows));
        regionRows.performItemClick(row(regionRows, "Sydney"), 0, 0);
        finishInto(regions, filter);
        // The count after the region is chosen becomes the promise the saved list must meet.
        String sydney = count(filter);

        click(filter, R.id.save_button);
        finishInto(filter, weave);
        AbstractAdapter<?> rows = (AbstractAdapter<?>) ((RecyclerView) weave.findViewById(R.id.recycler_view)).getAdapter();
        waitFor("the results in Sydney", () -> sydney.equals("Show " + (rows.getItemCount() - 1) + " Results"));
        for (int i = 0; i < rows.getItemCount() - 1; i++) {
            String salon = ((ServiceItem) rows.getItem(i)).getService().getCompany().getName();
            // Each result's salon must be one of the two salons in that region.
            assertTrue(salon, salon.equals("Bondi Glow Studio") || salon.equals("Surry Hills Hair Lab"));
        }
    }

    @Test
    public void salonAndServiceFiltersCountTheirOwnThings() throws Exception {
        Activity weave = openInstantBook();
        AbstractAdapter<?> rows = (AbstractAdapter<?>) ((RecyclerView) weave.findViewById(R.id.recycler_view)).getAdapter();
        Salon kowhai = null;
        // Finds the salon in the instant-book results so its JSON can be passed to the services
        // screen. A later match overwrites an earlier one.
        for (int i = 0; i < rows.getItemCount(); i++) {
            Salon salon = ((ServiceItem) rows.getItem(i)).getService().getCompany();
            if (salon.getName().equals("Kowhai Hair Studio")) kowhai = salon;
        }

        // The salons list's filter counts salons, and its category picker counts salons too.
        Activity salons = start(SalonsActivity.class, new Intent(context(), SalonsActivity.class));
        click(salons, R.id.filter_button);
        Activity salonFilter = next(FilterActivity.class);
        // The salons list counts salons and hides the time group, since its filter has no day.
        assertEquals("Show 3 Salons", count(salonFilter));
        assertEquals(View.GONE, salonFilter.findViewById(R.id.group_time).getVisibility());
        Activity what = openCategories(salonFilter, R.id.filter_category);
        RecyclerView tree = what.findViewById(R.id.recycler_view);
        row(tree, "Hair").performClick();
        // Layout between the two clicks lays out the expanded children before the next row lookup.
        layout(what);
        row(tree, "Cuts").performClick();
        layout(what);
        // The row shows the category name and the number of salons offering it, here 2.
        assertEquals("Men's Cut\n2\n", texts(row(tree, "Men's Cut")));

        // A salon's services filter counts that salon's services, and so does its category picker.
        Activity services = start(SalonServicesActivity.class, new Intent(context(), SalonServicesActivity.class).putExtra("Company", kowhai.getJson().toString()));
        // The filter button sits inside the container with id filter_button_, so the lookup goes
        // through that container.
        services.findViewById(R.id.filter_button_).findViewById(R.id.filter_button).performClick();
        Activity serviceFilter = next(FilterActivity.class);
        // For a single salon the filter counts that salon's services.
        assertEquals("Show 3 Services", count(serviceFilter));
        what = openCategories(serviceFilter, R.id.filter_category);
        RecyclerView serviceTree = what.findViewById(R.id.recycler_view);
        row(serviceTree, "Hair").performClick();
        layout(what);
        row(serviceTree, "Colour").performClick();
        layout(what);
        // Here the category row counts services: one Balayage at this salon.
        assertEquals("Balayage\n1\n", texts(row(serviceTree, "Balayage")));
    }

    @Test
    public void noMatchesSaySorryAndTheSuburbPickerOffersToSuggestASalon() throws Exception {
        Activity filter = openFilter(openInstantBook());
        count(filter);
        Activity what = openCategories(filter, R.id.filter_category);
        // One category is picked so that the favourites switch below leaves nothing to show.
        row(what.findViewById(R.id.recycler_view), "Men's Cut").performClick();
        click(what, R.id.save_button);
        finishInto(what, filter);
        // Jane's favourite is a manicure: no men's cut among her favourites.
        ((Switch) filter.findViewById(R.id.favorite_switch)).setChecked(true);
        // With no matches, the label becomes "No results" and a dialog explains why.
        waitFor("no results", () -> label(filter, R.id.save_button).equals("No results"));
        assertEquals("Your search returned no results", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        Activity suburbs = openList(filter, R.id.filter_suburb, SelectSuburbsActivity.class);
        // With no matches, the suburb picker shows the suggest row and hides its button container.
        assertEquals(View.VISIBLE, suburbs.findViewById(R.id.suggest_layout).getVisibility());
        assertEquals(View.GONE, suburbs.findViewById(R.id.button_container).getVisibility());
        click(suburbs, R.id.suggest_salon_button);
        // The suggest-a-salon screen is started with CategoryId 2 in its intent.
        assertEquals(2, next(SuggestSalonActivity.class).getIntent().getIntExtra("CategoryId", 0));
    }
}
