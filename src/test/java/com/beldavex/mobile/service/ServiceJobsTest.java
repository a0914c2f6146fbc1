/*
 * Exercises the service detail screen's appointment finder and the favourites list. kowhaiService
 * reaches a service the way a user does: Home, the Salons tile, the second salon, its services,
 * then the row whose headline matches. The day and stylist pickers hand back through returnResult,
 * and timesOn and first read the finder's adapter to tell when times for a given day have arrived.
 * Dates come from Calendar.getInstance, so they follow the Auckland zone BrowseTestCase sets
 * before each test. The favourites test reads the header adapter and the API client directly to
 * see what the server holds.
 */
package com.beldavex.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.FavoriteService;
import com.beldavex.mobile.checkout.CheckoutActivity;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.salons.BrowseTestCase;
import com.beldavex.mobile.weave.WhenDayActivity;
import com.beldavex.mobile.weave.WhoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Service detail and appointment finder; favourites. */
public class ServiceJobsTest extends BrowseTestCase {

    private static final String WOMENS_CUT = "Women's cut & blow-dry";

    @Test
    public void findsTimesForAStylistAndADayAndBooks() throws Exception {
        Activity screen = kowhaiService(home("jane@example.com", "secret123"), WOMENS_CUT);
        String shown = screen(screen);
        assertTrue(shown, shown.startsWith("Service\nShare\n" + WOMENS_CUT + "\nKowhai Hair Studio\nPonsonby\n(3 reviews)\n"));
        // Like the salon prices, the price is split across separate text views. The other price
        // appears beside it on its own line.
        assertTrue(shown, shown.contains("from\n$\n71\n.20\nNZD\n$89.00\n"));
        assertTrue(shown, shown.contains("Any Stylist\n"));

        // A day that Kowhai opens, three or more days ahead.
        Calendar day = Calendar.getInstance();
        // Starting three days ahead and skipping Sundays and Mondays gives a day the salon opens;
        // the salon detail test shows those two days as CLOSED.
        day.add(Calendar.DATE, 3);
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) day.add(Calendar.DATE, 1);
        click(screen, R.id.date);
        Activity when = next(screen);
        assertTrue(when instanceof WhenDayActivity);
        // tapDay returns false when no drawn cell matches the day, which fails the test here.
        assertTrue(tapDay(when.getWindow().getDecorView(), day));
        returnResult(screen, when);
        until("the day's times", () -> timesOn(screen, day));
        // The date label uses the "EEE d MMM" pattern in Locale.US, built from the same Calendar.
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.US).format(day.getTime()), ((TextView) screen.findViewById(R.id.date)).getText().toString());

        click(screen, R.id.stylist_select);
        Activity who = next(screen);
        assertTrue(who instanceof WhoActivity);
        LinearLayout stylists = who.findViewById(R.id.stylist_list);
        assertEquals("Any Stylist\nStylist\nAroha Ngata\nSenior Stylist\nLiam Chen\nStylist\n", texts(stylists));
        // Child 2 comes after Any Stylist and the first stylist. It is the stylist named below and
        // the one whose times have employee id 2.
        stylists.getChildAt(2).findViewById(R.id.parent_layout).performClick();
        returnResult(screen, who);
        TextView stylist = screen.findViewById(R.id.stylist_select_text);
        assertTrue(stylist.getText().toString().endsWith("Liam Chen - Stylist"));
        // The first time must fall on the day and belong to employee 2. Otherwise the list may
        // still show times from before the stylist changed.
        until("the stylist's times", () -> timesOn(screen, day) && first(screen).hasEmployee() && first(screen).getEmployee().getId() == 2);

        RecyclerView times = screen.findViewById(R.id.appointments);
        // The checks below read the chosen time back from the checkout intent, so any time of that
        // day would serve.
        times.getChildAt(times.getChildCount() - 1).performClick();
        click(screen, R.id.make_appointment_button);
        // The checkout intent is taken without being started, so the finder stays on screen for
        // the button text check.
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        JSONObject time = new JSONObject(checkout.getStringExtra("Availability"));
        // The start_time must begin with the day in yyyy-MM-dd form.
        assertTrue(time.toString(), time.getJSONObject("time").getString("start_time").startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime())));
        assertEquals(2, time.getJSONObject("time").getJSONObject("employee").getInt("id"));
        assertEquals(101, new JSONObject(checkout.getStringExtra("Service")).getInt("id"));
        // The button shows the chosen time's price formatted to two decimals.
        assertEquals(String.format(Locale.US, "Book now $%.2f", time.getDouble("price")), ((TextView) screen.findViewById(R.id.make_appointment_button)).getText());
    }

    @Test
    public void aClosedDayFindsTheNextAvailableDayOverRealtime() throws Exception {
        Activity screen = kowhaiService(home("jane@example.com", "secret123"), WOMENS_CUT);
        Calendar saturday = Calendar.getInstance();
        // The do-while always moves at least one day, so today is never used, even on a Saturday.
        do saturday.add(Calendar.DATE, 1); while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
        click(screen, R.id.date);
        Activity when = next(screen);
        tapDay(when.getWindow().getDecorView(), saturday);
        returnResult(screen, when);
        until("Saturday's times", () -> timesOn(screen, saturday));

        // Sunday: closed, and the next open day is found by a live search on the realtime socket.
        click(screen, R.id.right_arrow);
        View closed = screen.findViewById(R.id.finder_closed_view);
        until("the closed day", () -> closed.getVisibility() == View.VISIBLE);
        assertEquals("The salon is closed on this day.", ((TextView) screen.findViewById(R.id.finder_closed_reason)).getText().toString());
        click(screen, R.id.finder_next_button);
        // Monday is closed too, and so is the salon's closed date, nine days from today.
        Calendar open = (Calendar) saturday.clone();
        // Saturday plus three days is Tuesday, past Sunday and Monday.
        open.add(Calendar.DATE, 3);
        Calendar closedDate = Calendar.getInstance();
        closedDate.add(Calendar.DATE, 9);
        // If that Tuesday is also the closed date nine days out, the next open day is Wednesday.
        // Comparing DAY_OF_YEAR is enough because both dates lie within ten days of today.
        if (open.get(Calendar.DAY_OF_YEAR) == closedDate.get(Calendar.DAY_OF_YEAR)) open.add(Calendar.DATE, 1);
        // The closed view must also be gone again once the open day's times are shown.
        until("the next open day's times", () -> timesOn(screen, open) && closed.getVisibility() == View.GONE);
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.US).format(open.getTime()), ((TextView) screen.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void anUnknownServiceShowsTheErrorAndCloses() throws Exception {
        signIn("jane@example.com", "secret123");
        // ServiceId 999 is unknown to the server, so the screen is expected to show its error
        // dialog.
        Activity screen = start(ServiceDetailActivity.class, new Intent(context(), ServiceDetailActivity.class).putExtra("ServiceId", 999));
        until("the error", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Error\nThe requested item was not found.\nOK\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        // Pressing the dialog's negative action is what finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouriteToggledOnItsScreenReachesTheServerAndTheRebookList() throws Exception {
        Activity home = home("jane@example.com", "secret123");
        click(home, R.id.tile_rebook);
        Activity favourites = next(home);
        // In each row, 0 marks a favourite and 1 a past appointment. At the start, Gel manicure is
        // the only favourite.
        until("the favourites", () -> rows(favourites).equals("0 Gel manicure\n1 " + WOMENS_CUT + "\n1 Gel manicure\n"));
        RecyclerView list = favourites.findViewById(R.id.recycler_view);
        // On the phone's 320dp (text measured as drawn): a row fits on the screen, its service beside the logo
        // and the price, whose amount and currency stand on one line.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View price = row.findViewById(R.id.service_price);
            assertTrue(row.getHeight() < list.getHeight());
            assertTrue(((TextView) row.findViewById(R.id.service_headline)).getLineCount() <= 2);
            assertTrue(price.getRight() <= row.getWidth());
            // Equal tops mean the amount and the currency sit on one line.
            assertEquals(price.findViewById(R.id.price_dollars).getTop(), price.findViewById(R.id.currency).getTop());
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity service = next(favourites);
        // Service id 101 is the same id the first test finds for WOMENS_CUT at checkout.
        assertEquals(101, service.getIntent().getIntExtra("ServiceId", 0));
        // Once the screen has looked it up: a past appointment is no favourite, the heart offers "favourite".
        until("the menu", () -> favouriteIcon(service) != 0);
        finishEarlierTasks();
        assertEquals(R.drawable.favorite, favouriteIcon(service));

        shadowOf(service).clickMenuItem(R.id.menu_favorite);
        until("the toggle", () -> favouriteIcon(service) == R.drawable.unfavorite);
        // This asks the server through the app's API client, not the screen.
        assertTrue(isFavourite(service, 101));
        click(home, R.id.tile_rebook);
        Activity rebook = next(home);
        // Grouped under their headers: favourites, newest first, then past appointments.
        until("the new favourite", () -> rows(rebook).equals("0 " + WOMENS_CUT + "\n0 Gel manicure\n1 " + WOMENS_CUT + "\n1 Gel manicure\n"));

        shadowOf(service).clickMenuItem(R.id.menu_favorite);
        until("the toggle back", () -> favouriteIcon(service) == R.drawable.favorite);
        assertFalse(isFavourite(service, 101));

        // Favourites that could not be loaded say so, rather than that there are none.
        server.stop();
        Activity failed = start(FavoritesActivity.class, new Intent(context(), FavoritesActivity.class));
        // The load error appears as a dialog titled with the app's whoops string.
        assertEquals(context().getString(R.string.whoops), dialogTitle());
        // The empty view stays hidden, so the failure is not shown as an empty favourites list.
        assertEquals(View.GONE, failed.findViewById(android.R.id.empty).getVisibility());
    }

    /** From Home's Salons tile: Kowhai Hair Studio, its services, the one named. */
    private Activity kowhaiService(Activity home, String headline) throws Exception {
        click(home, R.id.tile_salons);
        Activity salons = next(home);
        until("the salons", () -> list(salons).getCount() == 3);
        // Row 1 is the Kowhai salon, whose services list has three rows.
        tapRow(list(salons), 1);
        Activity salon = next(salons);
        until("the salon", () -> ((TextView) salon.findViewById(R.id.salon_name)).length() > 0);
        click(salon, R.id.category_service_button);
        Activity services = next(salon);
        until("the services", () -> list(services).getCount() == 3);
        ListView list = list(services);
        int row = 0;
        while (!rows(list).split("\n")[row].startsWith(headline)) row++;
        tapRow(list, row);
        Activity screen = next(services);
        until("the service", () -> ((TextView) screen.findViewById(R.id.stylist_select_text)).length() > 0);
        return screen;
    }

    /** Whether the finder shows times of that day. */
    private static boolean timesOn(Activity screen, Calendar day) {
        // first returns null while the adapter is empty, which counts as no times yet.
        if (first(screen) == null) return false;
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(first(screen).getStartMillis());
        // Only the day of the year is compared, which is enough for days a few weeks ahead. A
        // drawn child is also required, so the times are on screen and not only in the adapter.
        return start.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) && ((RecyclerView) screen.findViewById(R.id.appointments)).getChildCount() > 0;
    }

    /** The finder's first time, or null. */
    private static Availability first(Activity screen) {
        RecyclerView times = screen.findViewById(R.id.appointments);
        // The cast reaches the finder's own adapter, which hands out Availability objects.
        return times.getAdapter().getItemCount() == 0 ? null : ((ServiceDetailFragment.AppointmentAdapter) times.getAdapter()).getAppointment(0);
    }

    /** Taps the calendar's cell for the day. */
    private static boolean tapDay(View view, Calendar day) {
        // Calendar cells are tagged with int arrays of year, zero-based month as in
        // Calendar.MONTH, and day of month.
        if (view.getTag() instanceof int[]) {
            int[] date = (int[]) view.getTag();
            if (date[0] == day.get(Calendar.YEAR) && date[1] == day.get(Calendar.MONTH) && date[2] == day.get(Calendar.DAY_OF_MONTH)) {
                return view.performClick();
            }
        }
        // The search goes depth first and stops at the first cell whose click returns true.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapDay(((ViewGroup) view).getChildAt(i), day)) return true;
        }
        return false;
    }

    /** The favourites rows: each row's header (0 favourite, 1 past appointment) and service. */
    private static String rows(Activity favourites) {
        FavoritesHeaderAdapter list = (FavoritesHeaderAdapter) ((RecyclerView) favourites.findViewById(R.id.recycler_view)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) {
            // Each row gives its header id, then the service headline.
            out.append(list.getHeaderId(i)).append(' ').append(((FavoriteServiceItem) list.getItem(i)).getService().getHeadline()).append('\n');
        }
        return out.toString();
    }

    private static int favouriteIcon(Activity screen) {
        MenuItem favourite = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_favorite);
        // This returns 0 until the menu holds the favourite item, then the drawable resource the
        // icon was created from.
        return favourite == null ? 0 : shadowOf(favourite.getIcon()).getCreatedFromResId();
    }

    /** The app's next answer: whether the server now holds the service as a favourite. */
    private static boolean isFavourite(Activity screen, int serviceId) {
        try {
            for (FavoriteService favourite : ((BaseActivity) screen).getApiClient().getBookmarks()) {
                // Only bookmarks with type id 0 whose service has this id count as the favourite.
                if (favourite.getTypeId() == 0 && favourite.getService().getId() == serviceId) return true;
            }
            return false;
        } catch (Exception e) {
            // A failed server call fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
