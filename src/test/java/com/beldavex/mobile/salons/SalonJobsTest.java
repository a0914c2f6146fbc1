/*
 * Drives the salon screens end to end under Robolectric. Each test signs in through
 * BrowseTestCase.home, taps a Home tile, then moves from screen to screen with next, which starts
 * whatever the previous activity launched. Waits go through until, which advances the main looper
 * 50 ms on each poll so that search results, counts and map markers arrive before the views are
 * read. Filter and sort screens pass their outcome back through returnResult, because Robolectric
 * does not deliver activity results by itself. The map test reaches private fields through the
 * reflective field helper. The services test also starts SalonServicesActivity directly with
 * extras.
 */
package com.beldavex.mobile.salons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.SuggestSalonActivity;
import com.beldavex.mobile.SuggestSalonConfirmationActivity;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.stylist.StylistActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Salons list, search and suggestion; map and picker; salon detail; salon services. */
public class SalonJobsTest extends BrowseTestCase {

    /**
     * These are salon names as the list and the map show them. Every row, marker and screen
     * assertion below builds its expected text from these constants, so a changed name breaks all
     * of them together.
     */
    private static final String HARBOUR = "Harbour Nails & Beauty", KOWHAI = "Kowhai Hair Studio", PARNELL = "Parnell Barber Co.";

    /**
     * Three salons appear in the region. The default order starts with HARBOUR, the distance sort
     * from the Parnell location gives PARNELL, KOWHAI, HARBOUR, and the favourites switch leaves
     * only HARBOUR.
     */
    @Test
    public void salonsOfTheRegionAreSearchedAndFiltered() throws Exception {
        // The device is in Parnell.
        deviceAt(-36.855, 174.779);
        Activity home = home("jane@example.com", "secret123");
        click(home, R.id.tile_salons);
        Activity salons = next(home);
        // list(salons) reads the ListView each time. Polling getCount through until keeps the
        // looper running, so the network answer can reach the adapter.
        until("the region's salons", () -> list(salons).getCount() == 3);
        String rows = rows(list(salons));
        // rows turns each row's line breaks into spaces, so the name, review count, street and
        // suburb run together on one line per salon.
        assertTrue(rows, rows.startsWith(HARBOUR + " (3 reviews) 22 Hurstmere Road Takapuna\n" + KOWHAI));
        assertTrue(rows, rows.contains(PARNELL));

        // Search by name or suburb, over the same salons.
        shadowOf(salons).clickMenuItem(R.id.menu_search);
        ((EditText) salons.findViewById(R.id.search_text)).setText("ponsonby");
        // This uses equals rather than contains, so the suburb search must leave exactly one row:
        // the salon whose suburb matches.
        until("the search's results", () -> rows(list(salons)).equals(KOWHAI + " Ponsonby (3 reviews)\n"));
        salons.onBackPressed();
        // idle runs whatever the back press posted before the filter button is clicked on the same
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Sorted by distance: nearest to the device first.
        click(salons, R.id.filter_button);
        Activity sort = next(salons);
        click(sort, R.id.sort_distance);
        click(sort, R.id.save_button);
        // The sort screen finishes itself on save. returnResult asserts that it is finishing and
        // delivers its result code and intent to the salons screen.
        returnResult(salons, sort);
        until("the nearest first", () -> rows(list(salons)).startsWith(PARNELL));
        // The regex fixes the whole order: one line per salon, with nothing after HARBOUR's line.
        assertTrue(rows(list(salons)), rows(list(salons)).matches(PARNELL + ".*\n" + KOWHAI + ".*\n" + HARBOUR + ".*\n"));

        // The salon filter: favourites only, with its live count.
        click(salons, R.id.filter_button);
        Activity filter = next(salons);
        assertTrue(filter instanceof FilterActivity);
        Button save = filter.findViewById(R.id.save_button);
        // The save button carries the filter's live count. Before any change it reads 3, matching
        // the list.
        until("the count", () -> save.getText().toString().equals("Show 3 Salons"));
        ((Switch) filter.findViewById(R.id.favorite_switch)).setChecked(true);
        // With one match the label is singular, "Salon", not "Salons".
        until("the new count", () -> save.getText().toString().equals("Show 1 Salon"));
        click(filter, R.id.save_button);
        returnResult(salons, filter);
        // The list only shrinks after the result has reached the salons screen and that screen has
        // reloaded, so this waits rather than asserting at once.
        until("the filtered salons", () -> list(salons).getCount() == 1);
        assertTrue(rows(list(salons)).startsWith(HARBOUR));
    }

    @Test
    public void anEmptyListOffersToSuggestASalon() throws Exception {
        // This user's region lists two salons, and none of them is a favourite, as the empty
        // result below shows.
        Activity home = home("sam@example.com", "secret456");
        click(home, R.id.tile_salons);
        Activity salons = next(home);
        until("the region's salons", () -> list(salons).getCount() == 2);
        // While the list has rows, the suggestion prompt stays hidden. It is checked again after
        // the filter empties the list.
        assertEquals(View.GONE, salons.findViewById(R.id.suggest_layout).getVisibility());
        click(salons, R.id.filter_button);
        Activity filter = next(salons);
        ((Switch) filter.findViewById(R.id.favorite_switch)).setChecked(true);
        // With zero matches the count button reads "No results" instead of a number.
        until("no results", () -> ((Button) filter.findViewById(R.id.save_button)).getText().toString().equals("No results"));
        click(filter, R.id.save_button);
        returnResult(salons, filter);
        until("the suggestion prompt", () -> salons.findViewById(R.id.suggest_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list(salons).getCount());

        click(salons, R.id.suggest_salon_button);
        Activity suggest = next(salons);
        assertTrue(suggest instanceof SuggestSalonActivity);
        ((EditText) suggest.findViewById(R.id.message)).setText("  Glow Up Bondi ");
        click(suggest, R.id.submit_button);
        assertTrue(next(suggest) instanceof SuggestSalonConfirmationActivity);
        // server.suggestions holds what the app posted, and this is the only suggestion made in
        // the test.
        JSONObject suggestion = server.suggestions().get(0);
        assertEquals("Glow Up Bondi", suggestion.getString("name"));
        // The posted suggestion carries a region id as well as the typed name.
        assertEquals(3, suggestion.getInt("region_id"));
    }

    @Test
    public void mapClustersTheSalonsAndPicksThemWithALiveCount() throws Exception {
        Activity home = home("jane@example.com", "secret123");
        click(home, R.id.tile_instant_book);
        // The map is reached from the instant-book screen, not from the salons list.
        Activity weave = next(home);
        click(weave, R.id.map_button);
        AppCompatActivity map = (AppCompatActivity) next(weave);
        SalonsMapFragment fragment = (SalonsMapFragment) map.getSupportFragmentManager().findFragmentByTag("Map");
        // The fragment's private map field is set once the map exists. Waiting for it and for at
        // least one marker avoids reading an empty marker list.
        until("the map", () -> field(fragment, "map") != null && !markers(fragment).isEmpty());
        GoogleMap googleMap = (GoogleMap) field(fragment, "map");
        // Zoomed out to the region, each group of salons is a numbered cluster.
        for (Marker marker : markers(fragment)) assertNull(field(marker, "title"));
        Button count = map.findViewById(R.id.save_button);
        // Only the shape "N appointments" is checked here. The text is kept in all so it can be
        // compared after a salon is ticked.
        until("the live count", () -> count.getText().toString().matches("\\d+ appointments"));
        String all = count.getText().toString();
        assertEquals("No salons selected", map.getSupportActionBar().getTitle());

        // Zoomed in, each salon has its own marker; tapping one shows its card, ticking it selects it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.83, 174.76), 14));
        // After zooming in, single-salon markers carry the salon's name as their title. titles
        // reads those titles by reflection.
        until("the salons' markers", () -> titles(fragment).containsAll(Arrays.asList(KOWHAI, HARBOUR, PARNELL)));
        Marker kowhai = markers(fragment).get(titles(fragment).indexOf(KOWHAI));
        ((GoogleMap.OnMarkerClickListener) field(googleMap, "onMarkerClickListener")).onMarkerClick(kowhai);
        assertTrue(screen(map).contains(KOWHAI + "\n(3 reviews)\n150 Ponsonby Road\nPonsonby\n"));
        click(map, R.id.checkbox);
        assertEquals("1 salon selected", map.getSupportActionBar().getTitle());
        // The count must differ from the all-salons figure and still read "N appointments", so a
        // blank or interim text does not pass.
        until("the salon's count", () -> !count.getText().toString().equals(all) && count.getText().toString().matches("\\d+ appointments"));

        click(map, R.id.save_button);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The selection comes back as a JSON array string in the SelectedSalons extra. Its single
        // entry has id 1, the same id the detail test's reviews extra shows for KOWHAI.
        JSONArray picked = new JSONArray(shadowOf(map).getResultIntent().getStringExtra("SelectedSalons"));
        assertEquals(1, picked.length());
        assertEquals(1, picked.getJSONObject(0).getInt("id"));
    }

    @Test
    public void salonDetailShowsTheSalonAndLeadsOn() throws Exception {
        // The device knows where it is: Auckland's centre, a few minutes from Ponsonby.
        deviceAt(-36.8485, 174.7633);

        Activity home = home("jane@example.com", "secret123");
        click(home, R.id.tile_salons);
        Activity salons = next(home);
        until("the salons", () -> list(salons).getCount() == 3);
        // Row 1 is KOWHAI in the default order checked in the first test.
        tapRow(list(salons), 1);
        Activity detail = next(salons);
        TextView travel = detail.findViewById(R.id.travel_time_label);
        // Waiting on the travel label's visibility covers both loads: the salon's own fields and
        // the travel time worked out from the device's location.
        until("the salon and its travel time", () -> travel.getVisibility() == View.VISIBLE);
        String shown = screen(detail);
        // The travel text is taken from the screen, not predicted. The next line checks only its
        // "N mins" shape.
        assertTrue(shown, shown.contains(KOWHAI + "\n(3 reviews)\n150 Ponsonby Road, Ponsonby\n" + travel.getText() + "\n"));
        assertTrue(travel.getText().toString().matches("\\d+ mins"));
        assertTrue(shown, shown.contains("A bright studio for cuts and colour.\nAroha Ngata\nSenior Stylist\nLiam Chen\nStylist\n"));
        assertTrue(shown, shown.contains("Kate M. says\nBest cut I've had in years.\n"));
        assertTrue(shown, shown.contains("3\nServices\nView services\n"));
        // The week's hours are only laid out once the collapsed hours row is tapped.
        click(detail, R.id.hours_collapsed);
        String week = texts(detail.findViewById(R.id.hours_container));
        // Each day is checked on its own with contains, so other days' hours can change without
        // breaking the test.
        for (String day : new String[] {"Monday\nCLOSED\n", "Tuesday\n9:00am - 5:30pm\n", "Saturday\n8:30am - 4:00pm\n", "Sunday\nCLOSED\n"}) {
            assertTrue(week, week.contains(day));
        }

        // Photos open in the photo viewer at the photo tapped.
        ViewPager photos = detail.findViewById(R.id.photo_pager);
        assertEquals(2, photos.getAdapter().getCount());
        // This taps the second photo (index 1). The viewer must receive both images and open at
        // index 1.
        photos.getChildAt(1).findViewById(R.id.image).performClick();
        Activity viewer = next(detail);
        assertTrue(viewer instanceof PhotoViewerActivity);
        assertEquals(2, viewer.getIntent().getStringArrayExtra("Images").length);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());

        RecyclerView stylists = detail.findViewById(R.id.stylists);
        stylists.findViewHolderForAdapterPosition(1).itemView.performClick();
        // getNextStartedActivity removes the intent without starting the screen, so detail stays
        // the activity used for the clicks that follow.
        Intent stylist = shadowOf(detail).getNextStartedActivity();
        assertEquals(StylistActivity.class.getName(), stylist.getComponent().getClassName());
        assertEquals(2, stylist.getIntExtra("StylistId", 0));
        click(detail, R.id.review_layout);
        Intent reviews = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        // The reviews screen receives the whole salon as a JSON string in the Company extra.
        assertEquals(1, new JSONObject(reviews.getStringExtra("Company")).getInt("id"));
        click(detail, R.id.category_service_button);
        assertTrue(next(detail) instanceof SalonServicesActivity);

        // Share: the salon fetched again, its link through Branch in Android's share sheet.
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        // peekNextStartedActivity leaves the intent queued so the next line can take it.
        until("the share sheet", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold the app's company deep link for id 1. The trailing & allows
        // more parameters after it.
        assertTrue(text, text.contains("beldavex://link?path=company&company_id=1&"));
    }

    @Test
    public void anUnknownSalonShowsTheNotFoundError() throws Exception {
        signIn("jane@example.com", "secret123");
        // The detail screen is started directly, without Home, using a SalonId the server does not
        // know.
        start(SalonDetailActivity.class, new Intent(context(), SalonDetailActivity.class).putExtra("SalonId", 99));
        until("the error", () -> ShadowDialog.getLatestDialog() != null);
        // The dialog's text reads in order: title, message, button.
        assertEquals("Whoops\nThe requested item was not found.\nOK\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void salonServicesAllPopularOrVipWithTheServiceFilter() throws Exception {
        Activity home = home("jane@example.com", "secret123");
        click(home, R.id.tile_salons);
        Activity salons = next(home);
        until("the salons", () -> list(salons).getCount() == 3);
        // Row 0 is HARBOUR, whose services list has four rows.
        tapRow(list(salons), 0);
        Activity detail = next(salons);
        until("the salon", () -> ((TextView) detail.findViewById(R.id.salon_name)).length() > 0);
        click(detail, R.id.category_service_button);
        Activity services = next(detail);
        until("the services", () -> list(services).getCount() == 4);
        // The price is built from separate views, which is why the row reads "$ 39 .00 NZD" with
        // spaces, followed by the VIP price.
        assertTrue(rows(list(services)).startsWith("Brow shape & tint $ 39 .00 NZD VIP price $31.00 Wax, shape and tint.\n"));

        click(services, R.id.filter_button);
        Activity filter = next(services);
        ((Switch) filter.findViewById(R.id.vip_switch)).setChecked(true);
        click(filter, R.id.sort_lowest_price);
        // The count reflects both the VIP switch and the sort, and reads "Show 1 Service".
        until("the count", () -> ((Button) filter.findViewById(R.id.save_button)).getText().toString().equals("Show 1 Service"));
        click(filter, R.id.save_button);
        returnResult(services, filter);
        until("the VIP services", () -> list(services).getCount() == 1);
        assertTrue(rows(list(services)).startsWith("Brow shape & tint"));

        // Popular or VIP selections, as SalonServicesActivity is asked for them: no filter there.
        String company = services.getIntent().getStringExtra("Company");
        AppCompatActivity popular = (AppCompatActivity) start(SalonServicesActivity.class,
                new Intent(context(), SalonServicesActivity.class).putExtra("Company", company).putExtra("IsPopular", true));
        until("the popular services", () -> list(popular).getCount() == 1);
        assertTrue(rows(list(popular)).startsWith("Gel manicure"));
        assertEquals("Most popular services", popular.getSupportActionBar().getTitle());
        // When the screen is started for popular or VIP services, the filter button is hidden.
        assertEquals(View.GONE, popular.findViewById(R.id.filter_button_).getVisibility());
        AppCompatActivity vip = (AppCompatActivity) start(SalonServicesActivity.class,
                new Intent(context(), SalonServicesActivity.class).putExtra("Company", company).putExtra("IsVip", true));
        until("the VIP services", () -> list(vip).getCount() == 1);
        assertTrue(rows(list(vip)).startsWith("Brow shape & tint"));

        // services still shows the filtered VIP list, so row 0 is the brow service. Its id and the
        // BlockSalon flag travel in the intent.
        tapRow(list(services), 0);
        Intent service = shadowOf(services).getNextStartedActivity();
        assertEquals(106, service.getIntExtra("ServiceId", 0));
        // The default of false makes this check meaningful: the flag must really be set to true.
        assertTrue(service.getBooleanExtra("BlockSalon", false));
    }

    /** Lets the app read the device's location and puts the device there. */
    private void deviceAt(double latitude, double longitude) {
        // Without this grant, the app cannot read the location set below.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The time is set to now so the fix carries a real timestamp.
        here.setTime(System.currentTimeMillis());
        // Only the GPS provider gets a last known location.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The map stand-in's markers, as a map shows them. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(SalonsMapFragment fragment) {
        // The list is copied, so markers added while until runs the looper do not change a list
        // being iterated.
        return new ArrayList<>((List<Marker>) field(field(fragment, "map"), "markers"));
    }

    private static List<String> titles(SalonsMapFragment fragment) {
        List<String> titles = new ArrayList<>();
        // Cluster markers contribute null titles, so indexOf on a salon name finds only
        // single-salon markers.
        for (Marker marker : markers(fragment)) titles.add((String) field(marker, "title"));
        return titles;
    }

    private static Object field(Object owner, String name) {
        try {
            // This walks up the class hierarchy. If the name is found nowhere, the loop passes
            // Object, getSuperclass returns null, and the next call throws NullPointerException
            // rather than the AssertionError below.
            for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        // The first match wins, so a subclass field hides a same-named field
                        // higher up.
                        return field.get(owner);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A refused reflective access fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
