/*
 * Tests rating a booking from two entry points and viewing a salon's reviews. A star tapped on the
 * home screen's review card opens the review popup. A review push handled by the messaging service
 * posts a notification whose content intent, when replayed, opens the same popup. After
 * submitting, each test reads company 1's reviews back through the activity's API client and finds
 * the new review by its comment to check its rating. The salon test checks the review texts, a
 * half-star drawable, and the detail screen's perks and progress bars.
 */
package com.beldavex.mobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.FcmListenerService;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Review;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.model.Booking;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Rating a booking (from Home's review card and from the review push), and a salon's reviews. */
public class ReviewJobsTest extends AppTestCase {

    @Test
    public void ratingFromHomesReviewCardReachesTheServer() throws Exception {
        signIn("jane@example.com", "secret123");
        BaseActivity home = start(HomeActivity.class, new Intent(context(), HomeActivity.class));
        // Waits until the card's container exists at all, since findViewById returns null before
        // that.
        waitFor("the review card", () -> home.findViewById(R.id.review_container) != null);
        ViewGroup card = home.findViewById(R.id.review_container);
        assertTrue(texts(card).contains("Women's cut & blow-dry at Kowhai Hair Studio"));
        // Tapping star 4 on the card opens the popup, where the feedback field is visible.
        card.findViewById(R.id.star4).performClick();

        Activity popup = follow(home);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.feedback_field).getVisibility());
        ((EditText) popup.findViewById(R.id.feedback_edit)).setText("Great cut, friendly team.");
        click(popup, R.id.submit_button);
        waitFor("the popup to close", popup::isFinishing);

        Review review = reviewOf(home, "Great cut, friendly team.");
        // The rating is a double compared with zero tolerance, so star 4 must be stored as exactly
        // 4.0.
        assertEquals(4.0, review.getRating(), 0);
    }

    @Test
    public void reviewPushOpensThePopupWhichAsksForStarsAndThanksForBadFeedback() throws Exception {
        signIn("jane@example.com", "secret123");
        BaseActivity bookings = start(BookingsActivity.class, new Intent(context(), BookingsActivity.class).putExtra("IsHistory", true));
        Booking booking = null;
        // The history must hold a booking without a review. The last such booking is used.
        for (Booking past : bookings.getApiClient().getBookingHistory()) {
            if (past.getReview() == null) booking = past;
        }
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();
        // The message data carries the review category and the booking as JSON. It is copied into
        // a HashMap because Map.of returns an immutable map.
        push.onMessageReceived(new RemoteMessage("server", new HashMap<>(Map.of(
                "category", "beldavex_review", "booking", booking.getJson().toString()))));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The review_notification_id resource id itself serves as the notification id.
        Notification notification = shadowOf(manager).getNotification(R.string.review_notification_id);
        // The content intent may carry several intents. The last one opens the popup, so it is
        // replayed.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Activity popup = start(ReviewPopupActivity.class, opens[opens.length - 1]);

        // No star yet: the popup asks for one and sends nothing.
        click(popup, R.id.submit_button);
        // With no star chosen, submitting shows enter_valid_rating and the popup stays open.
        assertEquals(context().getString(R.string.enter_valid_rating),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertFalse(popup.isFinishing());
        popup.findViewById(R.id.star2).performClick();
        ((EditText) popup.findViewById(R.id.feedback_edit)).setText("Waited half an hour.");
        click(popup, R.id.submit_button);
        // A 2-star rating with feedback shows the thanks layout and keeps the popup open, unlike
        // the 4-star submit on Home, which closes it.
        waitFor("the thanks", () -> popup.findViewById(R.id.confirm_feedback_layout).getVisibility() == View.VISIBLE);
        assertFalse(popup.isFinishing());
        assertEquals(2.0, reviewOf(bookings, "Waited half an hour.").getRating(), 0);

        // A second rating of the booking is refused: the popup says why and stays open.
        Activity again = start(ReviewPopupActivity.class, opens[opens.length - 1]);
        // The same intent reopens the popup for the same booking, and the server refuses the
        // second rating.
        again.findViewById(R.id.star4).performClick();
        click(again, R.id.submit_button);
        // The instanceof check rules out both a null dialog and a non-material dialog before the
        // cast.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "You have already reviewed this booking".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void salonReviewsShowHalfStarsAndOpenTheTriedAndTestedDetail() throws Exception {
        signIn("jane@example.com", "secret123");
        Activity reviews = start(ReviewsActivity.class, new Intent(context(), ReviewsActivity.class).putExtra("CompanyId", 1));
        waitFor("the reviews", () -> reviews.findViewById(android.R.id.list) != null
                && ((ListView) reviews.findViewById(android.R.id.list)).getChildCount() > 0);
        String shown = texts(reviews.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Best cut I've had in years.") && shown.contains("Thanks Kate, see you next time!"));
        assertTrue(shown, shown.contains("Tried and tested: a warm welcome and a precise cut."));
        // The fifth star of the salon's overall rating row shows the half-pink drawable.
        assertEquals(R.drawable.rating_half_pink, star(reviews.findViewById(R.id.beldavex_rating), R.id.star5));

        click(reviews, R.id.beldavex_review);
        Activity detail = follow(reviews);
        waitFor("the perks", () -> ((RecyclerView) detail.findViewById(R.id.perks)).getChildCount() > 0);
        String detailText = texts(detail.getWindow().getDecorView());
        assertTrue(detailText.contains("Kowhai Hair Studio") && detailText.contains("a precise cut."));
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.rating_cleanliness)).getProgress());
        assertEquals(80, ((ProgressBar) detail.findViewById(R.id.rating_treatment)).getProgress());

        // Closed before another salon arrives, the screen drops it.
        closeBeforeItLoads(ReviewsActivity.class, new Intent(context(), ReviewsActivity.class).putExtra("CompanyId", 2));
    }

    /**
     * Returns the resource id that the star's drawable was created from, read through its shadow.
     */
    private static int star(View rating, int id) {
        return shadowOf(((ImageView) rating.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The salon's review with the comment, as the app's next API answer gives it. */
    private static Review reviewOf(BaseActivity activity, String comment) throws Exception {
        // Asks the API for company 1's reviews, with true as the second argument, on every call.
        // It returns the first review whose comment matches exactly and throws AssertionError when
        // none does.
        for (Review review : activity.getApiClient().getReviews(1, true)) {
            if (review.getComment().equals(comment)) return review;
        }
        throw new AssertionError("no review " + comment);
    }
}
