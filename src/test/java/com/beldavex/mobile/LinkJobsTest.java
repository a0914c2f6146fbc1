/*
 * Starts LaunchActivity with view intents for beldavex links and checks the screen each route
 * opens, its extras, and that Home is started beneath it. routed waits for the first started
 * intent and expects Home as the second one, unless the first is already Home. It then expects
 * nothing more and LaunchActivity to be finishing. Other tests cover district ids turning into
 * suburb filters, links given as a path parameter, the link test screen, and a logged-out start
 * that routes only after sign-in.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.beldavex.mobile.account.MyAccountActivity;
import com.beldavex.mobile.account.ProfileActivity;
import com.beldavex.mobile.account.PromotionCodeDetailActivity;
import com.beldavex.mobile.account.PromotionsActivity;
import com.beldavex.mobile.account.VipStatusActivity;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.gifting.GiftingCheckoutActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.inspiration.InspirationActivity;
import com.beldavex.mobile.inspiration.InspirationArticleActivity;
import com.beldavex.mobile.login.StartActivity;
import com.beldavex.mobile.messaging.PushMessageActivity;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.product.ProductDetailActivity;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.salons.SalonDetailActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.service.FavoritesActivity;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.beldavex.mobile.support.BranchTestActivity;
import com.beldavex.mobile.support.ContactUsActivity;
import com.beldavex.mobile.support.FaqActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.segment.analytics.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Deep links: LaunchActivity's route table, from a link, from Branch params and from the test screen. */
public class LinkJobsTest extends AppTestCase {

    private LaunchActivity open(Intent intent) {
        return start(LaunchActivity.class, intent);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The screen the link opened, checked to have Home beneath it (but for Home itself). */
    private Intent routed(LaunchActivity launch) throws Exception {
        // Routing happens after some work, so the test polls with peek and only then takes the
        // intent.
        waitFor("the routed screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent screen = shadowOf(launch).getNextStartedActivity();
        if (!screen.getComponent().getClassName().equals(HomeActivity.class.getName())) {
            // For any screen other than Home, the second intent must be Home, so the screen sits
            // on top of it.
            assertEquals(HomeActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        }
        // Two intents at most, and LaunchActivity finishes once it has routed.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertTrue(launch.isFinishing());
        return screen;
    }

    @Test
    public void eachRouteOpensItsScreenWithItsExtrasAboveHome() throws Exception {
        signIn("jane@example.com", "secret123");
        // The first route also gives access to the API client, which lists the booking history.
        LaunchActivity first = open(link("beldavex://bookings"));
        assertEquals(BookingsActivity.class.getName(), routed(first).getComponent().getClassName());
        int unreviewed = 0;
        // Keeps the id of the last booking in the history that has no review, or 0 if every
        // booking has one.
        for (Booking booking : first.getApiClient().getBookingHistory()) {
            if (booking.getJson().isNull("review")) unreviewed = booking.getId();
        }

        // link, screen, extra, and what the extra holds (its text, or a part of its JSON)
        Object[][] routes = {
            {"beldavex://availability?category_id=5&region_id=1&company_ids=3,0,4", WeaveActivity.class, "Filters",
                    "{\"CategoryId\":\"5\",\"RegionId\":1,\"Salons\":[{\"id\":3},{\"id\":4}]}"},
            {"beldavex://availability?filter_id=1&image=http://127.0.0.1/hero.png", WeaveActivity.class, "Filters",
                    "{\"RegionId\":1,\"CategoryId\":\"5,6\",\"Date\":\"week\"}"},
            {"beldavex://ia?category_id=7", WeaveActivity.class, "Filters", "{\"CategoryId\":\"7\"}"},
            {"beldavex://ia/group?group_id=2", WeaveActivity.class, "Filters", "{\"CategoryId\":\"5,6\"}"},
            {"beldavex://home/menu", HomeActivity.class, "AutoMenu", "true"},
            {"beldavex://salons", SalonsActivity.class, null, null},
            {"beldavex://news?id=2", PushMessageActivity.class, "News", "Summer nails are here"},
            {"beldavex://inspiration/guides", InspirationActivity.class, "TypeId", "1"},
            {"beldavex://inspiration?article_id=3", InspirationArticleActivity.class, "ArticleId", "3"},
            {"beldavex://service?service_id=101&availability_id=12", ServiceDetailActivity.class, "Availability_id", "12"},
            {"beldavex://product?id=201", ProductDetailActivity.class, "ProductId", "201"},
            {"beldavex://bookmarks", FavoritesActivity.class, null, null},
            {"beldavex://reviews?company_id=2", ReviewsActivity.class, "CompanyId", "2"},
            {"beldavex://booking?id=" + unreviewed, BookingsActivity.class, "BookingId", "" + unreviewed},
            {"beldavex://booking/history", BookingsActivity.class, "IsHistory", "true"},
            {"beldavex://booking/review?id=" + unreviewed, ReviewPopupActivity.class, "Booking", "\"id\":" + unreviewed},
            {"beldavex://gifting", GiftingCheckoutActivity.class, null, null},
            {"beldavex://company?company_id=3&menu=true", SalonDetailActivity.class, "SalonId", "3"},
            {"beldavex://account", MyAccountActivity.class, null, null},
            {"beldavex://account/settings", ProfileActivity.class, null, null},
            {"beldavex://account/vip", VipStatusActivity.class, null, null},
            {"beldavex://account/promo", PromotionsActivity.class, null, null},
            {"beldavex://account/promo?promo_id=1", PromotionCodeDetailActivity.class, "PromotionCode", "WELCOME10"},
            {"beldavex://contact", ContactUsActivity.class, null, null},
            {"beldavex://faq", FaqActivity.class, null, null},
        };
        // Each extra is turned into a string and checked with contains, so JSON extras can be
        // matched by a fragment. For example, company_ids 3,0,4 must give Salons with ids 3 and 4
        // only.
        for (Object[] route : routes) {
            Intent screen = routed(open(link((String) route[0])));
            // The link itself is the failure message, so a broken route names itself.
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), screen.getComponent().getClassName());
            if (route[2] != null) {
                // A missing extra becomes the text "null" and fails the contains check.
                assertTrue(route[0] + ": " + screen.getExtras(), String.valueOf(screen.getExtras().get((String) route[2])).contains((String) route[3]));
            }
        }
    }

    @Test
    public void districtIdsBecomeTheSuburbIdsThatSearchesAndTrackingRead() throws Exception {
        signIn("jane@example.com", "secret123");
        // district_ids arrives as Suburbs in the Filters, a JSON array of numbers.
        Intent weave = routed(open(link("beldavex://availability?district_ids=11,13")));

        JSONObject filters = new JSONObject(weave.getStringExtra("Filters"));
        assertEquals("[11,13]", filters.getJSONArray("Suburbs").toString());
        Properties tracked = new Properties();
        // Home's tracking reads the same Suburbs and writes them as a comma list, "11,13".
        start(HomeActivity.class, new Intent(context(), HomeActivity.class)).trackFilterEvent("Search", tracked, filters);
        assertEquals("11,13", tracked.getString("filter_suburb_id"));
    }

    @Test
    public void branchParamsAndTheTestScreenRouteLikeLinks() throws Exception {
        signIn("jane@example.com", "secret123");
        // A link whose path parameter is "Company" routes like a company link: SalonId 4, with the
        // menu flag carried over.
        Intent salon = routed(open(link("beldavex://link?path=Company&company_id=4&menu=true")));
        assertEquals(SalonDetailActivity.class.getName(), salon.getComponent().getClassName());
        assertEquals(4, salon.getIntExtra("SalonId", 0));
        assertTrue(salon.getBooleanExtra("menu", false));

        // The test screen's fields give a path value, "Reviews", and one key and value pair,
        // company_id=2.
        Activity tester = start(BranchTestActivity.class, new Intent(context(), BranchTestActivity.class));
        ((EditText) tester.findViewById(R.id.value1)).setText("Reviews");
        ((EditText) tester.findViewById(R.id.key2)).setText("company_id");
        ((EditText) tester.findViewById(R.id.value2)).setText("2");
        click(tester, R.id.button);
        // The button starts LaunchActivity, which follow brings up and routed then checks.
        Intent reviews = routed((LaunchActivity) follow(tester));
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals(2, reviews.getIntExtra("CompanyId", 0));

        // A logged-in start with no link goes on to Home.
        assertEquals(HomeActivity.class.getName(), routed(open(new Intent(context(), LaunchActivity.class))).getComponent().getClassName());
    }

    @Test
    public void loggedOutTheLinkWaitsForTheStartThenRoutes() throws Exception {
        // No sign-in has taken place before this launch.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, link("beldavex://company?company_id=3")).setup();
        controllers.add(controller);
        LaunchActivity launch = controller.get();
        // LaunchActivity asks for the start screen for a result and holds the link until that
        // result comes.
        waitFor("the start screen", () -> shadowOf(launch).peekNextStartedActivityForResult() != null);
        assertEquals(10, AppUtils.retryCount);
        ShadowActivity.IntentForResult startRequest = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(StartActivity.class.getName(), startRequest.intent.getComponent().getClassName());
        StartActivity start = (StartActivity) follow(launch);
        // Launch is paused and stopped, as when another screen covers it.
        controller.pause().stop();

        click(start, R.id.signin_button);
        Activity login = follow(start);
        ((EditText) login.findViewById(R.id.email)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret123");
        // Signing in through the login screen must finish that screen before any result can be
        // handed on.
        click(login, R.id.sign_in_button);
        waitFor("the login", login::isFinishing);
        // The test hands each result back itself, login's to the start screen and then the start
        // screen's to LaunchActivity.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
        shadowOf(launch).receiveResult(startRequest.intent, shadowOf(start).getResultCode(), null);
        // Bringing LaunchActivity back to the front and idling the looper lets it route the held
        // link.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The held link opens company 3 as SalonDetailActivity, with Home beneath it.
        Intent salon = routed(launch);
        assertEquals(SalonDetailActivity.class.getName(), salon.getComponent().getClassName());
        assertEquals(3, salon.getIntExtra("SalonId", 0));
    }
}
