/*
 * Drives HomeActivity against the fake server for signed-in test accounts. It checks the ribbons
 * and cards Home shows and the screens its tiles, cards, dialogs, drawer entries and new intents
 * start. Started screens are read from the shadow's queue of started intents: nextStarted takes
 * one off the queue, and nextStartedIs only peeks so waitFor can poll it. Background loads,
 * dialogs and the offline screen appear later, so each test waits for them with waitFor before
 * asserting.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.account.MyAccountActivity;
import com.beldavex.mobile.api.BeldavexDisconnectedActivity;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.gifting.GiftingCheckoutActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.home.HomeFragment;
import com.beldavex.mobile.inspiration.InspirationActivity;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.service.FavoritesActivity;
import com.beldavex.mobile.stylist.StylistsActivity;
import com.beldavex.mobile.support.AboutActivity;
import com.beldavex.mobile.support.ContactUsActivity;
import com.beldavex.mobile.weave.SelectGroupActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Home with its module cards and tiles, the checks it runs, its drawer and the offline screen. */
public class HomeJobsTest extends AppTestCase {

    private ActivityController<HomeActivity> home(String email, String password) throws Exception {
        signIn(email, password);
        // setup() takes the activity through create, start and resume, so the screen's loads have
        // begun when it returns.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(context(), HomeActivity.class)).setup();
        // Registering the controller in AppTestCase's shared list puts this Home among the screens
        // the base class keeps.
        controllers.add(controller);
        return controller;
    }

    private static String nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Gives the component class name, or the action for an intent with no component, or null
        // when nothing was started; the intent is taken off the queue.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private static boolean nextStartedIs(Activity from, Class<?> type) {
        // Only peeks, so a later getNextStartedActivity still finds the same intent.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    private static String dialogText() {
        // Collects the texts of the latest dialog's whole view tree.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void homeShowsTheRibbonsTheServersModuleAndItsTiles() throws Exception {
        ActivityController<HomeActivity> controller = home("jane@example.com", "secret123");
        HomeActivity home = controller.get();
        // The review card comes from a background load, so the test waits until it is in the view
        // tree.
        waitFor("the review card", () -> home.findViewById(R.id.review_container) != null);

        assertEquals(View.VISIBLE, home.findViewById(R.id.fd_ribbon).getVisibility());
        assertEquals("$50", ((TextView) home.findViewById(R.id.fd_ribbon_value)).getText().toString());
        // This account is not VIP, so only the first-booking ribbon shows.
        assertEquals(View.GONE, home.findViewById(R.id.vip_ribbon).getVisibility());
        assertTrue(texts(home.findViewById(R.id.module)).contains("Hi Jane"));
        // The card link opens the review popup for the unreviewed booking, whose JSON is passed as
        // the "Booking" extra.
        click(home, R.id.link);
        Intent review = shadowOf(home).getNextStartedActivity();
        assertEquals(ReviewPopupActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(101, new JSONObject(review.getStringExtra("Booking")).getJSONObject("service").getInt("id"));

        // Each nextStarted call takes an intent off the queue, so every assertion sees only the
        // intent from the click just before it.
        click(home, R.id.tile_categories);
        assertEquals(SelectGroupActivity.class.getName(), nextStarted(home));
        click(home, R.id.tile_salons);
        assertEquals(SalonsActivity.class.getName(), nextStarted(home));
        click(home, R.id.tile_instant_book);
        assertEquals(WeaveActivity.class.getName(), nextStarted(home));
        click(home, R.id.tile_inspiration);
        assertEquals(InspirationActivity.class.getName(), nextStarted(home));
        click(home, R.id.tile_rebook);
        Intent rebook = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), rebook.getComponent().getClassName());
        // The rebook tile reuses FavoritesActivity and tells it apart with the IsRebook flag.
        assertTrue(rebook.getBooleanExtra("IsRebook", false));
        click(home, R.id.tile_contact);
        assertEquals(ContactUsActivity.class.getName(), nextStarted(home));
        click(home, R.id.find_appointment_button);
        // The find-appointment button passes an empty filter object, "{}".
        assertEquals("{}", shadowOf(home).getNextStartedActivity().getStringExtra("Filters"));

        // Turned, the screen keeps the one Home it had.
        HomeActivity turned = controller.recreate().get();
        // After recreation exactly one HomeFragment exists, so Home is not added a second time
        // over the restored fragment.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
    }

    @Test
    public void aVipsDefaultCardOpensAppointmentsOfACategory() throws Exception {
        HomeActivity home = home("sam@example.com", "secret456").get();
        // The circles fill the RecyclerView after a load, so the test waits for the first child.
        waitFor("the category circles", () -> {
            RecyclerView list = home.findViewById(R.id.inspiration);
            return list != null && list.getChildCount() > 0;
        });

        assertEquals(View.VISIBLE, home.findViewById(R.id.vip_ribbon).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fd_ribbon).getVisibility());
        RecyclerView list = home.findViewById(R.id.inspiration);
        // The first circle's text is taken before the click, so it can be compared with the
        // category the click sends.
        String first = texts(list.getChildAt(0));
        list.getChildAt(0).performClick();
        Intent weave = shadowOf(home).getNextStartedActivity();
        assertEquals(WeaveActivity.class.getName(), weave.getComponent().getClassName());
        String categoryId = new JSONObject(weave.getStringExtra("Filters")).getString("CategoryId");
        // The circle shows the name of the category whose id the Filters carry, so the click sends
        // that circle's own category.
        assertEquals(CachedApi.getCategory(Integer.parseInt(categoryId)).getName() + "\n", first);
    }

    @Test
    public void onceReviewedTheCreditCardShowsTheBalanceAndItsAdsOpenTheirSearch() throws Exception {
        JSONObject login = server.login("jane@example.com", "secret123");
        CachedApi api = new CachedApi(context(), login.getString("api_user"), login.getString("api_key"));
        // Rating every booking that has no review removes the review card, so Home shows the
        // credit card in its place.
        for (com.beldavex.mobile.model.Booking booking : api.getBookingHistory()) {
            if (booking.getJson().isNull("review")) assertTrue(api.rateService(booking.getId(), 4f, "Good"));
        }
        HomeActivity home = home("jane@example.com", "secret123").get();
        // Both the advertisement list and its image must exist before the test can click the
        // image.
        waitFor("the credit card", () -> home.findViewById(R.id.advertisements) != null && home.findViewById(R.id.image) != null);

        // The message text shows the balance the account has received.
        assertTrue(texts(home.findViewById(R.id.message)).contains("You have received $50"));
        home.findViewById(R.id.image).performClick();
        // The ad opens its search only after some later work, so the test polls with peek instead
        // of reading the queue at once.
        waitFor("the advertised search", () -> nextStartedIs(home, WeaveActivity.class));
        Intent weave = shadowOf(home).getNextStartedActivity();
        assertEquals(2, weave.getIntExtra("Context", 0));
        // The advertised search carries Context 2 and the category list "5,6" in its Filters.
        assertEquals("5,6", new JSONObject(weave.getStringExtra("Filters")).getString("CategoryId"));
    }

    @Test
    public void aNewerVersionOnTheServerForcesTheUpdate() throws Exception {
        // A server version above the app's own triggers the forced-update dialog.
        server.setAndroidVersion("1.1");
        HomeActivity home = home("jane@example.com", "secret123").get();
        // The dialog appears after a check against the server, so the test waits for a
        // MaterialDialog that shows the update-required text.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && dialogText().contains(context().getString(R.string.update_required)));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.beldavex.mobile", store.getDataString());
        // Confirming opens the store page for the package and finishes Home, so the app cannot be
        // used without the update.
        assertTrue(home.isFinishing());
    }

    @Test
    public void theNearbyRegionPromptCanMakeItHome() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Location needs both the permission and an enabled GPS provider before a fix can reach
        // the app.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = home("jane@example.com", "secret123").get();
        // The fix is sent only once the profile is cached.
        waitFor("the profile", () -> CachedApi.getCachedProfile() != null);

        Location wellington = new Location(LocationManager.GPS_PROVIDER);
        wellington.setLatitude(-41.29);
        wellington.setLongitude(174.78);
        wellington.setTime(System.currentTimeMillis());
        // A fix in Wellington triggers the prompt, which offers to stay with Auckland.
        shadowOf(locations).simulateLocation(wellington);
        waitFor("the region prompt", () -> ShadowDialog.getLatestDialog() != null && dialogText().contains("You are in Wellington"));

        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("Stay with Auckland"));
        // Index 2 of the prompt's list gives region id 2 in the next assertion.
        prompt.setSelectedIndex(2);
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, AppUtils.getSelectedRegion().getId());
        // The new home region reaches the server later, so the test polls the fake server's
        // profile for it.
        waitFor("the new home region", () -> server.profile("jane@example.com").optJSONObject("region").optInt("id") == 2);
    }

    @Test
    public void aNewIntentOpensItsBooking() throws Exception {
        ActivityController<HomeActivity> controller = home("jane@example.com", "secret123");
        // newIntent goes to the running Home, which opens the bookings screen with the same
        // BookingId.
        controller.newIntent(new Intent(context(), HomeActivity.class).putExtra("BookingId", 10042));

        Intent bookings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BookingsActivity.class.getName(), bookings.getComponent().getClassName());
        assertEquals(10042, bookings.getIntExtra("BookingId", 0));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAboveHome() throws Exception {
        HomeActivity home = home("jane@example.com", "secret123").get();
        Class<?>[] screens = {MyAccountActivity.class, BookingsActivity.class, WeaveActivity.class, InspirationActivity.class,
                GiftingCheckoutActivity.class, SalonsActivity.class, StylistsActivity.class, FavoritesActivity.class,
                ContactUsActivity.class, AboutActivity.class};
        ListView menu = home.findViewById(R.id.navigation_drawer);
        // The drawer holds one entry more than the ten screens listed, and that last entry is not
        // clicked here.
        assertEquals(screens.length + 1, menu.getAdapter().getCount());

        for (int i = 0; i < screens.length; i++) {
            // Empties the queue of earlier intents, so the two reads below see only this click's
            // intents.
            while (shadowOf(home).getNextStartedActivity() != null) {
                // what the screens opened before
            }
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
            // Each entry starts two intents: its screen first, then Home with CLEAR_TASK, which
            // stays beneath it.
            Intent screen = shadowOf(home).getNextStartedActivity();
            Intent beneath = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(HomeActivity.class.getName(), beneath.getComponent().getClassName());
            assertTrue((beneath.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // Each screen is then really started with the intent it was given, to check that it
            // launches from that intent.
            assertNotNull(start((Class<? extends Activity>) screens[i], screen));
        }
    }

    @Test
    public void losingTheConnectionShowsTheOfflineScreenUntilItReturns() throws Exception {
        HomeActivity home = home("jane@example.com", "secret123").get();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network means offline, but the app learns of it only from the broadcast sent
        // next.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline screen", () -> nextStartedIs(home, BeldavexDisconnectedActivity.class));
        // follow starts the offline screen from Home's queued intent.
        Activity offline = follow(home);
        assertTrue(offline instanceof BeldavexDisconnectedActivity);
        // Back is pressed, and the screen is still open at the checks below.
        offline.onBackPressed();
        // Retry checks again after 3 s; still offline, the screen stays.
        click(offline, R.id.ok_button);
        // The retry checks again after 3 seconds, and the network is still down at that point, so
        // the offline screen stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ok_button).getVisibility());
        assertFalse(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With a connected mobile network and a new broadcast, the offline screen finishes itself.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the way back", offline::isFinishing);
    }
}
