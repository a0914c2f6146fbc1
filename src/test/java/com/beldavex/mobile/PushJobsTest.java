/*
 * Drives the app's push handling from a Firebase data map to the posted notification and what its
 * taps and buttons start. Each push is built as a map, given to a fresh FcmListenerService through
 * onMessageReceived, and read back from Robolectric's shadow NotificationManager by its resource
 * id. Taps are checked by unwrapping the PendingIntent's saved intents. Buttons are checked by
 * inflating the expanded RemoteViews, clicking, idling the main looper so the broadcast lands, and
 * running the queued work through JobHost. The static-map URL is set as a system property before
 * every test and cleared after it.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.beldavex.mobile.booking.BookingDetailActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** The push token, and each kind of push as Firebase delivers it, with its buttons and taps. */
public class PushJobsTest extends AppTestCase {

    /**
     * Client for the signed-in user, built anew before every test, used to read the bookings and
     * history whose JSON the pushes carry.
     */
    private CachedApi api;

    /**
     * Runs before every test: signs in, logs in again at the test server for an API key for this
     * client, and points static map image requests at that server.
     */
    @Before
    public void signInJane() throws Exception {
        signIn("jane@example.com", "secret123");
        // The key comes from the login response's api_key field; CachedApi is built from the user
        // name and that key.
        api = new CachedApi(context(), "jane@example.com", server.login("jane@example.com", "secret123").getString("api_key"));
        System.setProperty("staticmap.url", server.url() + "/img/staticmap");
    }

    /**
     * Removes the map URL after every test, so no later test sees a URL pointing at this test's
     * server.
     */
    @After
    public void clearStaticMapUrl() {
        System.clearProperty("staticmap.url");
    }

    @Test
    public void refreshedTokenIsStoredAndRegisteredWithTheServer() throws Exception {
        // With no firebase.token property, the launch registers with an empty token, which the
        // first server check expects.
        System.clearProperty("firebase.token");
        Activity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        // Registration completes in the background, so the test waits until the server holds a
        // device record for the user.
        waitFor("the launch's registration", () -> server.device("jane@example.com") != null);
        assertEquals("", server.device("jane@example.com").optString("token"));
        follow(main);

        // The property is set only around the service run; the finally removes it even if the
        // service throws, so no later test starts with it set.
        System.setProperty("firebase.token", "token-from-firebase");
        try {
            // One start command with flags 0 and start id 1 runs the token refresh once.
            Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 1);
        } finally {
            System.clearProperty("firebase.token");
        }
        // The new token must already be in default shared preferences when the command returns,
        // while the server update may still be in flight, hence the wait below.
        assertEquals("token-from-firebase", PreferenceManager.getDefaultSharedPreferences(context()).getString("gcm_registration_id", null));
        waitFor("the token at the server", () -> "token-from-firebase".equals(server.device("jane@example.com").optString("token")));
    }

    @Test
    public void bookingDuePushShowsTheBookingAndItsButtonsGiveDirectionsAndCall() throws Exception {
        // The first upcoming booking's JSON is sent unchanged as the push's booking field.
        Booking booking = api.getBookings().get(0);
        Notification shown = push("beldavex_booking_due", "booking", booking.getJson().toString(), R.string.booking_notification_id);

        assertEquals("Booking reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a booking today at 11:00am", shown.extras.getString(Notification.EXTRA_TEXT));
        // Inflating the big content view gives real views, so its texts can be read and its
        // buttons clicked.
        View expanded = inflate(shown.bigContentView);
        // On failure the message shows the whole rendered text of the expanded view.
        assertTrue(texts(expanded), texts(expanded).contains("Harbour Nails & Beauty\nGel manicure\nat 11:00am\n"));

        Intent tap = opened(shown.contentIntent);
        assertEquals(BookingDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(booking.getId(), tap.getIntExtra("BookingId", 0));

        // Clicking a RemoteViews button sends a broadcast; runButtonWork delivers it and runs the
        // work it queued, which must come to one job.
        expanded.findViewById(R.id.action_get_directions).performClick();
        assertEquals(1, runButtonWork());
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries the coordinates twice: as the map position, and again in the query,
        // with the comma encoded as %2C, followed by the salon name in parentheses.
        assertEquals("geo:-36.7876,174.7733?q=-36.7876%2C174.7733(Harbour%20Nails%20%26%20Beauty)", map.getDataString());
        // Acting on a button also cancels the reminder under its id.
        assertNull("the reminder is dismissed", notification(R.string.booking_notification_id));

        // The view inflated earlier is reused; its call button still fires after the notification
        // is cancelled.
        expanded.findViewById(R.id.action_call_salon).performClick();
        assertEquals(1, runButtonWork());
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09 555 0102", dial.getDataString());
    }

    @Test
    public void reviewPushRatesTheBookingFromItsStarsOrOpensTheReviewScreen() throws Exception {
        // A booking reminder's buttons are shown first; the stars beside them still rate.
        push("beldavex_booking_due", "booking", api.getBookings().get(0).getJson().toString(), R.string.booking_notification_id);
        // Picks a history booking flagged needs_review; with several flagged, the last one wins,
        // and with none, booking stays null and the push below throws a NullPointerException.
        Booking booking = null;
        for (Booking past : api.getBookingHistory()) {
            if (past.getJson().optInt("needs_review") == 1) booking = past;
        }
        Notification shown = push("beldavex_review", "booking", booking.getJson().toString(), R.string.review_notification_id);

        assertEquals("How was your experience?", shown.extras.getString(Notification.EXTRA_TITLE));
        View expanded = inflate(shown.bigContentView);
        assertTrue(texts(expanded), texts(expanded).contains(booking.getCompany().getName() + "\n" + booking.getService().getHeadline() + "\n"));

        Intent tap = opened(shown.contentIntent);
        // Starting the review popup from the tapped intent shows that the intent alone carries
        // enough to display the booking.
        Activity review = start(ReviewPopupActivity.class, tap);
        assertTrue(texts(review.getWindow().getDecorView()).contains(booking.getCompany().getName()));

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        expanded.findViewById(R.id.star1).performClick();
        assertEquals(1, runButtonWork());
        assertNull("no map opens", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The rating is stored on the booking's review object; one star reads back as 1.0,
        // compared within 0.01.
        assertEquals(1.0, api.getBooking(booking.getId()).getJson().getJSONObject("review").getDouble("rating"), 0.01);
        assertNull("the rated notification is dismissed", notification(R.string.review_notification_id));

        // A second rating of the same booking is refused by the server; the first one stays.
        expanded.findViewById(R.id.star2).performClick();
        // The refused second rating still runs as one job, and the stored rating stays at one
        // star.
        assertEquals(1, runButtonWork());
        assertEquals(1.0, api.getBooking(booking.getId()).getJson().getJSONObject("review").getDouble("rating"), 0.01);
    }

    @Test
    public void marketingAndOtherPushesShowTheirNotificationsAndOpenTheirLinks() throws Exception {
        // A marketing payload is a JSON object with title, subtitle, body, a deeplink and an
        // images array whose entry's url points at the test server.
        JSONObject marketing = new JSONObject().put("title", "Summer nails").put("subtitle", "This week only").put("body", "$5 off gel manicures")
                .put("deeplink", "beldavex://service?service_id=104")
                .put("images", new org.json.JSONArray().put(new JSONObject().put("url", server.url() + "/img/summer.png")));
        Notification shown = push("beldavex_marketing", "marketing", marketing.toString(), R.string.marketing_notification_id);
        assertEquals("Summer nails", shown.extras.getString(Notification.EXTRA_TITLE));
        // replaceFirst drops everything up to the first newline, leaving title, subtitle and body,
        // each followed by a newline.
        assertEquals("Summer nails\nThis week only\n$5 off gel manicures\n", texts(inflate(shown.bigContentView)).replaceFirst("^.*\n", ""));
        assertEquals("beldavex://service?service_id=104", opened(shown.contentIntent).getDataString());

        // With no category, a uri key makes a deeplink notification; the trailing pair adds the
        // text field.
        shown = push(null, "uri", "beldavex://bookings", R.string.deeplink_notification_id, "text", "Your booking is confirmed");
        assertEquals("Your booking is confirmed", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent link = opened(shown.contentIntent);
        assertEquals(LaunchActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("beldavex://bookings", link.getDataString());

        // A push with only a text field gives the generic notification, whose tap opens the home
        // screen.
        shown = push(null, "text", "Hello from Beldavex", R.string.generic_notification_id);
        assertEquals("Hello from Beldavex", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), opened(shown.contentIntent).getComponent().getClassName());

        // A booking push whose booking can't be read falls back to the plain notification.
        shown = push("beldavex_booking_due", "text", "Your booking is soon", R.string.generic_notification_id);
        assertEquals("Your booking is soon", shown.extras.getString(Notification.EXTRA_TEXT));

        // While a screen is in front, a news push opens the news at once, with no notification.
        start(MainActivity.class, new Intent(context(), MainActivity.class));
        waitFor("the launch's registration", () -> server.device("jane@example.com") != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Delivered directly rather than through push, which would fail because no notification is
        // posted.
        deliver(Map.of("uri", "beldavex://news?id=2"));
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("beldavex://news?id=2", news.getDataString());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /** Delivers a push as Firebase does, and returns the notification it shows under the id. */
    private Notification push(String category, String key, String value, int id, String... more) {
        // The category goes in only when given, then the main key, then the varargs as key/value
        // pairs; for example push(null, "uri", link, id, "text", msg) gives {uri=link, text=msg},
        // and an odd count of extras throws at more[i + 1].
        Map<String, String> data = new HashMap<>();
        if (category != null) data.put("category", category);
        data.put(key, value);
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        deliver(data);
        Notification shown = notification(id);
        // Fails with the whole data map in the message when no notification is posted under that
        // id.
        assertNotNull("no notification for " + data, shown);
        return shown;
    }

    private static void deliver(Map<String, String> data) {
        // A new service instance per message; onMessageReceived runs on the calling thread, so the
        // notification is posted when this returns.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("sender-id", data));
    }

    /**
     * Gives the notification currently posted under the id, or null once it has been cancelled.
     */
    private Notification notification(int id) {
        return notifications().getNotification(id);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private View inflate(RemoteViews views) {
        // Applies the RemoteViews into a throwaway FrameLayout parent, giving a view tree whose
        // clicks fire the pending intents set on it.
        return views.apply(context(), new FrameLayout(context()));
    }

    /** The screen a tap on the notification opens (the top of its task stack). */
    private static Intent opened(PendingIntent tap) {
        // A task-stack PendingIntent saves several intents, and the last is the one shown on top;
        // a single-intent PendingIntent gives a one-element array.
        Intent[] intents = shadowOf(tap).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The button's broadcast reaches the app's receiver, which enqueues the work that the job host runs. */
    private static int runButtonWork() {
        // Idling the main looper delivers the pending broadcast to its receiver before JobHost
        // runs the queued work; the tests expect 1 per button click.
        shadowOf(Looper.getMainLooper()).idle();
        return JobHost.runWork();
    }
}
