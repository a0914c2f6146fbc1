/*
 * Walks the bookings screens as a user would: sign in, open the upcoming or history list, wait for
 * a row by its text, click it and follow to the booking detail, then check what that screen's
 * buttons start. The calendar test registers the nested Calendar provider under CalendarContract's
 * authority; it answers queries with one calendar and records each inserted event in a static
 * list, emptied when the provider is created. The row helper waits on the RecyclerView's laid-out
 * children, because a list fills only after its data arrives.
 */
package com.beldavex.mobile.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.R;
import com.beldavex.mobile.checkout.CheckoutActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.product.ProductDetailActivity;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bookings lists and a booking's detail, from the drawer's Bookings entry. */
public class BookingJobsTest extends AppTestCase {

    @Test
    public void upcomingBookingFromTheDrawerAddsToCalendarAndCalls() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        // Drawer entry 1 opens the upcoming bookings.
        Activity bookings = openFromDrawer(home, 1);

        View row = row(bookings, "Gel manicure");
        assertTrue(texts(row).contains("Harbour Nails & Beauty"));
        row.performClick();
        Activity detail = follow(bookings);
        waitFor("the booking", () -> texts(detail.findViewById(R.id.service_layout)).contains("Shape, cuticle care"));
        String shown = texts(detail.getWindow().getDecorView());
        // The price appears as separate text views, so 55, .00 and NZD each end up on their own
        // line.
        assertTrue(shown, shown.contains("With Mele Fifita") && shown.contains("55\n.00\nNZD"));
        assertFalse("no VIP price of nothing for a non-member", shown.contains("VIP price"));

        // The first visit asks about adding bookings to the calendar; "no" leaves the button.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        click(detail, R.id.calendar_add_button);
        // With the question answered no, the button hands the event to a calendar app through an
        // ACTION_EDIT intent.
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Gel manicure", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The description starts with the app's own link scheme.
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("beldavex://"));
        long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // End minus begin is the service length: 45 minutes is 45 × 60000 = 2,700,000 ms.
        assertEquals(45 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);

        click(detail, R.id.call_salon_button);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().startsWith("tel:"));
    }

    @Test
    public void pastBookingOffersReviewRebookAndItsProduct() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity upcoming = start(BookingsActivity.class, new Intent(context(), BookingsActivity.class).putExtra("IsHistory", false));
        // The history menu item opens the list of past bookings.
        shadowOf(upcoming).clickMenuItem(R.id.menu_history);
        Activity history = follow(upcoming);
        row(history, "Women's cut & blow-dry").performClick();
        // Peeked, not consumed, so follow can still start the detail from this intent.
        Intent opened = shadowOf(history).peekNextStartedActivity();
        assertTrue(opened.getBooleanExtra("ShowRebookButton", false));
        Activity detail = follow(history);
        waitFor("the booking", () -> texts(detail.findViewById(R.id.service_headline)).contains("Women's cut & blow-dry"));
        // A past booking shows the rebook bar in place of the upcoming booking's button row.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rebook_button_container).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.button_container).getVisibility());

        click(detail, R.id.review_button);
        Intent review = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReviewPopupActivity.class.getName(), review.getComponent().getClassName());
        // The review popup starts with a preset rating of 5 and the whole booking as JSON.
        assertEquals(5, review.getIntExtra("Rating", 0));
        assertEquals("Women's cut & blow-dry", new JSONObject(review.getStringExtra("Booking")).getJSONObject("service").getString("headline"));

        click(detail, R.id.rebook_button);
        Intent rebook = shadowOf(detail).getNextStartedActivity();
        assertEquals(WeaveActivity.class.getName(), rebook.getComponent().getClassName());
        JSONObject filters = new JSONObject(rebook.getStringExtra("Filters"));
        // Rebook fills the search with the booking's salon and stylist, each with id 1.
        assertEquals(1, filters.getJSONArray("Salons").getJSONObject(0).getInt("id"));
        assertEquals(1, filters.getJSONArray("Stylists").getJSONObject(0).getInt("id"));

        // The offered product: its detail returns the product chosen, which goes to checkout with the booking.
        assertEquals("Beldavex Price", texts(detail.findViewById(R.id.product_extra_price)).trim());
        click(detail, R.id.product_extra_layout);
        Intent product = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(201, product.getIntExtra("ProductId", 0));
        // Returning RESULT_OK with ProductId 201 from the product screen starts checkout with both
        // the product and the booking.
        shadowOf(detail).receiveResult(product, Activity.RESULT_OK, new Intent().putExtra("ProductId", 201));
        Intent checkout = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(201, new JSONObject(checkout.getStringExtra("Product")).getInt("id"));
        // The booking id handed to the product screen is the same one checkout receives.
        assertEquals(product.getIntExtra("BookingId", 0), new JSONObject(checkout.getStringExtra("Booking")).getInt("id"));
    }

    @Test
    public void alwaysAddingToTheCalendarAsksPermissionThenInsertsTheEventOnce() throws Exception {
        // Registers the nested Calendar provider under CalendarContract's authority, so the app's
        // calendar queries and inserts reach it.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        signIn("jane@example.com", "secret123");
        Activity bookings = start(BookingsActivity.class, new Intent(context(), BookingsActivity.class));
        row(bookings, "Gel manicure").performClick();
        Intent open = shadowOf(bookings).peekNextStartedActivity();
        Activity detail = follow(bookings);
        // The add-to-calendar question appears after the booking loads; ticking the prompt
        // checkbox and answering yes means always add.
        waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.setPromptCheckBoxChecked(true);
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        // Android grants the calendar only to an app whose manifest asks for it.
        String[] declared = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(shadowOf(detail).getLastRequestedPermission().requestedPermissions)));
        // The result below is sent back with this same request code, 2.
        assertEquals(2, shadowOf(detail).getLastRequestedPermission().requestCode);
        // The permissions are granted in the shadow first, then the system's reply is made by
        // calling onRequestPermissionsResult directly; the event is inserted right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        detail.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Exactly one event reached the provider.
        assertEquals(1, Calendar.events.size());
        assertEquals("Gel manicure", Calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(View.GONE, detail.findViewById(R.id.calendar_add_button).getVisibility());

        // Opened again, the booking is known to be in the calendar: no question, no second event.
        Activity again = start(BookingDetailActivity.class, open);
        waitFor("the booking", () -> again.findViewById(R.id.calendar_hint).getVisibility() == View.VISIBLE);
        assertEquals(1, Calendar.events.size());
        // The latest dialog is still the first question, so the second visit showed none.
        assertEquals(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noBookingsOffersTheAppointmentFinder() throws Exception {
        signIn("sam@example.com", "secret456");
        // The second test account has no past bookings.
        Activity bookings = start(BookingsActivity.class, new Intent(context(), BookingsActivity.class).putExtra("IsHistory", true));
        waitFor("the list", () -> bookings.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, bookings.findViewById(android.R.id.empty).getVisibility());
        assertEquals(context().getString(R.string.no_bookings_history), texts(bookings.findViewById(R.id.no_bookings)).trim());
        click(bookings, R.id.find_appointment_button);
        Intent finder = shadowOf(bookings).getNextStartedActivity();
        assertEquals(WeaveActivity.class.getName(), finder.getComponent().getClassName());
        // The finder starts with no filters, an empty JSON object.
        assertEquals("{}", finder.getStringExtra("Filters"));

        // A list that could not be loaded says so, rather than that there are no bookings.
        server.stop();
        start(BookingsActivity.class, new Intent(context(), BookingsActivity.class).putExtra("IsHistory", true));
        assertEquals(context().getString(R.string.whoops), dialogTitle());
    }

    /** The device's calendar: one visible primary calendar, and the events put in it. */
    public static class Calendar extends ContentProvider {
        /**
         * Static, so the test reads it through the class; it is shared by all instances and
         * emptied in onCreate.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Emptied each time the provider is created, so every registration starts with no
            // events.
            events.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor calendars = new MatrixCursor(projection);
            calendars.addRow(new Object[] {7, "Phone"});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the values as given; the returned URI ends in the new event count, so the
            // first insert gets id 1.
            events.add(values);
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits for the bookings list to show a row with the text, and gives that row. */
    private View row(Activity bookings, String text) throws InterruptedException {
        // A one-element array lets the lambda pass the found view out, since a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        waitFor("a booking of " + text, () -> {
            RecyclerView list = bookings.findViewById(R.id.recycler_view);
            // The list may not exist yet before its layout is set; when several children match,
            // the last one wins.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
