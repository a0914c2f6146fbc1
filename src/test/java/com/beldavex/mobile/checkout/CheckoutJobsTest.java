/*
 * Drives the checkout flow end to end through Robolectric activities. Each test signs in, builds
 * the same checkout intent the app would, clicks through CheckoutActivity and the screens it
 * starts, then checks both the views and the server's records. The shared api field is set by
 * signInAs and used both to build intents and to read bookings back, so every test signs in first.
 * Child screens are entered with follow and left with returnResult, so the caller's result
 * handling runs as on a device. Payment outcomes are steered by replacing the server's billing
 * callback through setBilling.
 */
package com.beldavex.mobile.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.R;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Service;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Slot checkout, a product for a booking, Oxipay: from the intents the app builds, against the server stand-in. */
public class CheckoutJobsTest extends AppTestCase {

    /**
     * Client built from the signed-in account's api_user and api_key. It is null until signInAs
     * runs, so checkoutIntent and every booking lookup need a sign-in first.
     */
    private CachedApi api;

    private void signInJane() throws Exception {
        signInAs("jane@example.com", "secret123");
    }

    /** Signs in and loads the categories, as the app's start does. */
    private void signInAs(String email, String password) throws Exception {
        // signIn logs the app itself in. The server login call below only yields the key pair for
        // the separate client the test uses for lookups.
        signIn(email, password);
        JSONObject login = server.login(email, password);
        api = new CachedApi(context(), login.getString("api_user"), login.getString("api_key"));
        // Categories are loaded before any service or availability lookup, as the app does at
        // start.
        api.loadGroups();
    }

    /** The checkout intent as ServiceDetailFragment's book button builds it, for the service's first open slot. */
    private Intent checkoutIntent(int serviceId) throws Exception {
        Service service = api.getService(serviceId);
        // Scans today and the next 13 days and stops at the first day with any slot. For example,
        // day 3 formats the time three days of milliseconds ahead.
        for (int day = 0; day < 14; day++) {
            Map<String, String> filters = new HashMap<>();
            filters.put("id", serviceId + "");
            // Day offsets are whole days of 86400000 ms, computed in long arithmetic. The US
            // locale keeps the yyyy-MM-dd digits ASCII whatever the device locale is.
            filters.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + day * 86400000L));
            List<Availability> slots = api.getServiceAvailability(filters);
            if (!slots.isEmpty()) {
                // Both extras are JSON strings: the first slot's and the service's.
                return new Intent(context(), CheckoutActivity.class)
                        .putExtra("Availability", slots.get(0).getJson().toString())
                        .putExtra("Service", service.getJson().toString());
            }
        }
        // Fails the calling test rather than returning an intent without a slot.
        throw new AssertionError("no open slot for service " + serviceId);
    }

    /**
     * The view with that id must be a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Ends the finished child and hands its result back to the activity that started it, as Android does. */
    private void returnResult(Activity caller, Activity child) {
        // Precondition: the child must already have finished itself, so a screen that does not
        // finish fails here.
        assertTrue(child.isFinishing());
        // Short-circuit order matters here. Pause, stop and destroy run only for the child's
        // controller, and because destroy returns the controller, the predicate is true and that
        // controller is dropped from the tracked list. All other controllers are left running.
        controllers.removeIf(c -> c.get() == child && c.pause().stop().destroy() != null);
        // Hands the child's own intent, result code and result intent to the caller. It then idles
        // the main looper so work posted by the caller's result handling finishes before the test
        // reads views.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        // Callers rely on the latest dialog shown being a MaterialDialog; anything else fails the
        // cast.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Clicking the positive action and idling the looper queues whatever the confirmation
        // starts, before follow reads it.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The $45 cut with $10 off costs $35. Turning on the balance takes that to $0, so the booking
     * is made without a card, and the server's balance is then expected to read 15.
     */
    @Test
    public void slotPaidByBalanceWithPickedPromoMakesTheBookingAndShowsIt() throws Exception {
        signInJane();
        Activity checkout = start(CheckoutActivity.class, checkoutIntent(103));
        // The first applicable code (WELCOME10, $10 off $40 or more) is preselected on the $45 cut.
        waitFor("the checkout", () -> text(checkout, R.id.purchase_button).equals("Complete purchase $35.00"));
        assertEquals("Welcome $10 off", text(checkout, R.id.promo_description));

        // Opening the code list and picking the same first code must leave the total at $35.
        click(checkout, R.id.promo_code);
        Activity codes = follow(checkout);
        waitFor("the codes", () -> texts(codes.findViewById(R.id.recycler_view)).contains("Welcome $10 off"));
        ((android.support.v7.widget.RecyclerView) codes.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // The code screen must finish after the row click; returnResult checks that.
        returnResult(checkout, codes);
        assertEquals("Complete purchase $35.00", text(checkout, R.id.purchase_button));

        // The balance covers the whole $35, so nothing is left to charge.
        click(checkout, R.id.beldavex_dollars_switch);
        assertEquals("Complete purchase $0.00", text(checkout, R.id.purchase_button));
        click(checkout, R.id.terms_switch);
        click(checkout, R.id.purchase_button);
        // Only the start of the confirmation text is checked, since the rest depends on the slot
        // found.
        assertTrue(dialog().getContentView().getText().toString().startsWith("You are about to purchase Men's cut from Kowhai Hair Studio"));
        confirm();

        Activity progress = follow(checkout);
        waitFor("the payment", () -> text(progress, R.id.payment_caption).equals("Payment complete"));
        // Advances the main looper clock 200 ms so delayed work posted on completion runs before
        // finish is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        click(progress, R.id.payment_finish);
        returnResult(checkout, progress);

        // Home opens the bookings, which open the new booking's detail.
        Booking booking = api.getBooking(shadowOf(checkout).peekNextStartedActivity().getIntExtra("BookingId", 0));
        // follow consumes the Home intent, which is why its BookingId was read above with peek
        // rather than get.
        Activity home = follow(checkout);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(103, booking.getService().getId());
        assertEquals(15.0, server.profile("jane@example.com").getDouble("total_balance"), 0.001);
        // Past a permission request, if any, Home opens the bookings.
        while (shadowOf(home).peekNextStartedActivity().getComponent() == null) shadowOf(home).getNextStartedActivity();
        // Once the non-component intents are skipped, the next started activity is the bookings
        // screen.
        Activity bookings = follow(home);
        // The bookings screen starts the detail by itself, with no click, so the test only waits
        // for that start.
        waitFor("the booking's detail", () -> shadowOf(bookings).peekNextStartedActivity() != null);
        Activity detail = follow(bookings);
        assertEquals(booking.getId(), detail.getIntent().getIntExtra("BookingId", 0));
        waitFor("the booking shown", () -> text(detail, R.id.service_headline).equals("Men's cut"));
    }

    /**
     * An add-on plus a new card. The server declines the first attempt, then a billing callback
     * that waits 300 ms and approves lets the progress bar be seen filling to full.
     */
    @Test
    public void addOnAndNewCardGoToBillingWhichDeclinesUntilApproved() throws Exception {
        signInJane();
        Activity checkout = start(CheckoutActivity.class, checkoutIntent(101));
        waitFor("the checkout", () -> text(checkout, R.id.purchase_button).startsWith("Complete purchase"));
        // The add-on offered is the service's first product; accepting it on its screen puts it in the cart.
        assertEquals("Argan Repair Shampoo", text(checkout, R.id.extra_product_name));
        // The offer row opens the product screen; accepting there returns the product to the cart.
        click(checkout, R.id.extra_product_layout);
        Activity product = follow(checkout);
        waitFor("the product", () -> text(product, R.id.purchase_button).equals("Add to purchase $29.00"));
        click(product, R.id.purchase_button);
        returnResult(checkout, product);
        assertTrue(texts(checkout.findViewById(R.id.cart)).contains("Argan Repair Shampoo"));
        // Once added, the offer row is hidden, so the add-on cannot be offered twice.
        assertEquals(android.view.View.GONE, checkout.findViewById(R.id.extra_product_layout).getVisibility());

        // No code, a new card.
        click(checkout, R.id.promo_remove);
        // The code is removed first, so the total charged below has no discount in it.
        click(checkout, R.id.payment_details);
        Activity card = follow(checkout);
        ((TextView) card.findViewById(R.id.card_name)).setText("Jane Doe");
        ((TextView) card.findViewById(R.id.card_number)).setText("4111111111111111");
        // The card icon follows the typed number before expiry and CVC are filled in; this number
        // is expected to show the gray visa drawable.
        assertEquals(R.drawable.ic_visa_gray, shadowOf(((ImageView) card.findViewById(R.id.card_icon)).getDrawable()).getCreatedFromResId());
        ((TextView) card.findViewById(R.id.card_expiry)).setText("12/30");
        ((TextView) card.findViewById(R.id.card_cvc)).setText("123");
        click(card, R.id.save_button);
        returnResult(checkout, card);
        // The label shows the card brand and its last four digits.
        assertEquals("Pay using VISA 1111", text(checkout, R.id.payment_details_label));
        // The total is kept as a bare two-decimal string so it can be compared with the amount the
        // callback formats with %.2f.
        String total = text(checkout, R.id.purchase_button).replace("Complete purchase $", "");
        // The progress screen's final steps arrive on this realtime channel, so paying waits until
        // the app has subscribed.
        waitFor("realtime", () -> server.subscribers("private-chat-1") > 0);

        click(checkout, R.id.terms_switch);
        click(checkout, R.id.purchase_button);
        confirm();
        // Before setBilling is called, the server declines the charge, and the progress screen
        // reports this in a dialog.
        Activity declined = follow(checkout);
        waitFor("the decline", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialog().getContentView().getText().toString().equals("Your payment was declined"));
        // Dismissing with the negative action leaves the progress screen with RESULT_CANCELED, and
        // checkout stays ready to retry.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());

        Map<String, String> charged = new HashMap<>();
        // The callback receives the charge kind, amount and card details. It records the details
        // and amount in charged and returns true to approve.
        server.setBilling((what, amount, details) -> {
            java.util.concurrent.locks.LockSupport.parkNanos(300_000_000L); // the payment service takes a moment
            charged.putAll(details);
            charged.put("amount", String.format(Locale.US, "%.2f", amount));
            return true;
        });
        // Terms are still on from the first attempt, so purchase goes straight to the
        // confirmation.
        click(checkout, R.id.purchase_button);
        confirm();
        Activity progress = follow(checkout);
        // The server's last steps come over realtime and fill the bar (its width less 8dp) to the end.
        int full = progress.findViewById(R.id.progress_bar).getWidth() - progress.getResources().getDimensionPixelSize(R.dimen.dp8);
        // A positive width shows layout has happened, so comparing the value bar's width with full
        // means something.
        assertTrue(full > 0);
        waitFor("the payment", () -> text(progress, R.id.payment_caption).equals("Payment complete")
                && progress.findViewById(R.id.progress_bar_value).getLayoutParams().width == full);
        // The charged card is the one typed, and the charged amount equals the checkout total read
        // earlier.
        assertEquals("4111111111111111", charged.get("number"));
        assertEquals(total, charged.get("amount"));
        click(progress, R.id.payment_finish);
        // Here the booking id comes from the progress screen's result intent under booking_id, not
        // from a started intent's BookingId.
        Booking booking = api.getBooking(shadowOf(progress).getResultIntent().getIntExtra("booking_id", 0));
        assertEquals(101, booking.getService().getId());
        // The booking's first product is the accepted add-on.
        assertEquals("Argan Repair Shampoo", booking.getProducts().get(0).getProduct().getName());
    }

    @Test
    public void productBoughtForABookingFromItsDetailIsShownOnIt() throws Exception {
        signInJane();
        // Uses the first past booking of service 101; get() fails the test if the history has
        // none.
        Booking past = api.getBookingHistory().stream().filter(b -> b.getService().getId() == 101).findFirst().get();
        Activity detail = start(com.beldavex.mobile.booking.BookingDetailActivity.class, new Intent(context(),
                com.beldavex.mobile.booking.BookingDetailActivity.class).putExtra("BookingId", past.getId()).putExtra("ShowRebookButton", true));
        // The product offer row appears only after the booking has loaded.
        waitFor("the booking", () -> detail.findViewById(R.id.product_extra_layout).getVisibility() == android.view.View.VISIBLE);
        click(detail, R.id.product_extra_layout);
        Activity product = follow(detail);
        waitFor("the product", () -> text(product, R.id.purchase_button).equals("Add to booking $29.00"));
        // $29.00 split four ways gives $7.25 per payment.
        assertEquals("or 4 payments of $7.25", text(product, R.id.oxipay_label));
        click(product, R.id.purchase_button);
        returnResult(detail, product);

        // The product screen's result makes the detail start a checkout for the product alone,
        // priced at $29.00.
        Activity checkout = follow(detail);
        waitFor("the checkout", () -> text(checkout, R.id.purchase_button).equals("Complete purchase $29.00"));
        assertTrue(texts(checkout.findViewById(R.id.cart)).contains("Argan Repair Shampoo"));
        // The balance covers the $29, so the confirmation quotes $0.
        click(checkout, R.id.beldavex_dollars_switch);
        click(checkout, R.id.terms_switch);
        click(checkout, R.id.purchase_button);
        assertEquals("You are about to purchase Argan Repair Shampoo to pick-up from Kowhai Hair Studio for $0",
                dialog().getContentView().getText().toString());
        confirm();
        Activity progress = follow(checkout);
        waitFor("the payment", () -> text(progress, R.id.payment_caption).equals("Payment complete"));
        click(progress, R.id.payment_finish);
        returnResult(checkout, progress);
        // Results are returned in order, first progress to checkout and then checkout to detail,
        // so the detail reloads and shows the bought product.
        returnResult(detail, checkout);

        waitFor("the bought product", () -> detail.findViewById(R.id.product_layout).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Argan Repair Shampoo", text(detail, R.id.product_name));
        // The balance figure is read back from the server profile after the purchase.
        assertEquals(21.0, server.profile("jane@example.com").getDouble("total_balance"), 0.001);
    }

    /**
     * Instalment payment through an HTML page that the server supplies and the screen loads into a
     * WebView.
     */
    @Test
    public void oxipayShowsTheServersPageCancelReturnsAndAnApprovedPaymentMakesTheBooking() throws Exception {
        signInJane();
        Activity checkout = start(CheckoutActivity.class, checkoutIntent(101));
        // The realtime subscription is awaited as well, because later the approved payment
        // finishes the instalment screen without a tap.
        waitFor("the checkout and realtime", () -> text(checkout, R.id.purchase_button).startsWith("Complete purchase")
                && server.subscribers("private-chat-1") > 0);
        assertTrue(text(checkout, R.id.oxipay_label).startsWith("or 4 payments of $"));

        click(checkout, R.id.oxipay_button);
        Activity declined = follow(checkout);
        android.webkit.WebView web = declined.findViewById(R.id.webview);
        // The page arrives through loadDataWithBaseURL, so its HTML is read from the shadow rather
        // than fetched by URL.
        waitFor("the payment page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Your Oxipay payment was declined."));
        // (?s) lets the dot span newlines, and the greedy leading .* makes the captured group the
        // last href on the page. That link is then used as the cancel link.
        String cancel = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // The screen's WebViewClient must claim this link by returning true, and the screen must
        // finish, which returnResult checks.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, cancel));
        returnResult(checkout, declined);
        // After a cancel, checkout stays open and starts nothing further.
        assertTrue(!checkout.isFinishing() && shadowOf(checkout).getNextStartedActivity() == null);

        // Approves only charges whose kind is oxipay; any other kind is declined.
        server.setBilling((what, amount, details) -> what.equals("oxipay"));
        click(checkout, R.id.oxipay_button);
        Activity oxipay = follow(checkout);
        // The approved payment finishes this screen on its own.
        waitFor("the paid booking", oxipay::isFinishing);
        assertTrue(shadowOf(((android.webkit.WebView) oxipay.findViewById(R.id.webview))).getLastLoadDataWithBaseURL().data.contains("in 4 payments of"));
        returnResult(checkout, oxipay);
        // Checkout then starts Home, carrying the new booking's id as BookingId.
        Intent home = shadowOf(checkout).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(101, api.getBooking(home.getIntExtra("BookingId", 0)).getService().getId());
    }

    /**
     * A second account, with VIP pricing and no saved codes. It walks the refusals in order: bad
     * code, no card, short CVC, terms, empty phone.
     */
    @Test
    public void enteredCodesAreCheckedForTheSlotAndPurchaseNeedsCardTermsAndPhone() throws Exception {
        signInAs("sam@example.com", "secret456");
        Activity checkout = start(CheckoutActivity.class, checkoutIntent(103));
        // A VIP pays the $45 cut less $5; with no codes of his own the row offers to add one.
        waitFor("the checkout", () -> text(checkout, R.id.purchase_button).equals("Complete purchase $40.00"));
        // With no codes of its own, the row shows Add instead of a selection.
        assertEquals("Add", text(checkout, R.id.promo_select));

        click(checkout, R.id.promo_code);
        Activity codes = follow(checkout);
        ((TextView) codes.findViewById(R.id.code)).setText("NAILS5");
        // NAILS5 is refused for this cut with a dialog, and the code screen stays open.
        click(codes, R.id.submit);
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && dialog().getContentView().getText().toString().equals("This code cannot be used for this booking."));
        ((TextView) codes.findViewById(R.id.code)).setText(" welcome10 ");
        // The same welcome code, typed in lower case with surrounding spaces, is accepted and the
        // screen finishes.
        click(codes, R.id.submit);
        waitFor("the code", codes::isFinishing);
        returnResult(checkout, codes);
        assertEquals("Welcome $10 off", text(checkout, R.id.promo_description));
        // $40 less the $10 code gives $30.00.
        assertEquals("Complete purchase $30.00", text(checkout, R.id.purchase_button));

        click(checkout, R.id.purchase_button);
        // Without a card, purchase stops at this prompt before terms or phone are looked at.
        assertEquals("Please enter your credit card details", dialog().getContentView().getText().toString());
        click(checkout, R.id.payment_details);
        Activity card = follow(checkout);
        ((TextView) card.findViewById(R.id.card_name)).setText("Sam Lee");
        ((TextView) card.findViewById(R.id.card_number)).setText("5555555555554444");
        // Typed one digit at a time, the field inserts the slash itself: 1, 2, 3, 0 becomes 12/30.
        for (char key : "1230".toCharArray()) {
            ((TextView) card.findViewById(R.id.card_expiry)).append(String.valueOf(key));
        }
        assertEquals("12/30", text(card, R.id.card_expiry));
        ((TextView) card.findViewById(R.id.card_cvc)).setText("12");
        click(card, R.id.save_button);
        // A two-digit CVC is refused, and the card screen stays open until a valid one is saved.
        assertEquals("Please enter the CVC number shown on the back of your credit card.", dialog().getContentView().getText().toString());
        ((TextView) card.findViewById(R.id.card_cvc)).setText("123");
        click(card, R.id.save_button);
        returnResult(checkout, card);
        assertEquals("Pay using MASTERCARD 4444", text(checkout, R.id.payment_details_label));

        click(checkout, R.id.purchase_button);
        // With a card saved, the next check is the terms switch.
        assertEquals("You must accept the Bloom Terms and Conditions to continue.", dialog().getContentView().getText().toString());
        click(checkout, R.id.terms_switch);
        ((TextView) checkout.findViewById(R.id.phone_number)).setText("");
        // With the phone field emptied, purchase is refused once more.
        click(checkout, R.id.purchase_button);
        assertEquals("Please enter a phone number in case the salon needs to contact you.", dialog().getContentView().getText().toString());
        // None of the refused attempts started a screen.
        assertEquals(null, shadowOf(checkout).getNextStartedActivity());
    }
}
