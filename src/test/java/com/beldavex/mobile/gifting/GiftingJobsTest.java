/*
 * Drives the gift voucher checkout wizard end to end in a simulated Android runtime. Each test
 * signs in, fetches the profile, starts the checkout activity, then fills in its pager fragments
 * and taps through the details, delivery and payment steps. Helpers find a page's view by fragment
 * class, click views and drain the main looper so posted work runs before assertions, read and
 * press the latest material dialog, and hand a finished child activity's result back to the
 * wizard. The billing callback installed on the server records each charge into a shared map,
 * which the assertions read once the purchase screen reports completion.
 */
package com.beldavex.mobile.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The gift voucher wizard: details, delivery, payment, purchase, against the server stand-in. */
public class GiftingJobsTest extends AppTestCase {

    /**
     * The checkout activity under test. openWizard sets it, each test calls openWizard first, and
     * every helper that looks up pages, steps or results reads it.
     */
    private Activity wizard;
    /**
     * Written by the billing callback that approveBilling installs. It holds that charge's details
     * plus an "amount" entry formatted to two decimals.
     */
    private final Map<String, String> charged = new ConcurrentHashMap<>();

    /** Jane signed in, her profile loaded as the home screen loads it, and the wizard opened as the drawer opens it. */
    private void openWizard() throws Exception {
        signIn("jane@example.com", "secret123");
        JSONObject login = server.login("jane@example.com", "secret123");
        // The profile is fetched with the login's api_user and api_key before the wizard starts,
        // so the payment step later finds the saved card and phone that the first test expects.
        new CachedApi(context(), login.getString("api_user"), login.getString("api_key")).getProfile();
        wizard = start(GiftingCheckoutActivity.class, new Intent(context(), GiftingCheckoutActivity.class));
    }

    /**
     * Scans the wizard's support fragments in manager order and returns the view of the first
     * instance of the given class, with subclasses also matching. If no such fragment is attached,
     * it fails the test with the class's simple name.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) wizard).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * findViewById's generic return is inferred as TextView here, so EditText fields also pass
     * because they extend TextView.
     */
    private static TextView field(View page, int id) {
        return page.findViewById(id);
    }

    /**
     * After the click, idling the main looper runs the handlers and posted runnables it triggered,
     * such as page changes and dialogs, before the caller asserts.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the content text of the most recently shown dialog. The cast means it fails if that
     * dialog is not a MaterialDialog or if no dialog has been shown yet.
     */
    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static void dialogButton(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The wizard's step is the ViewPager's current item. The tests expect 1 after the details step
     * and 2 after the delivery step.
     */
    private int step() {
        return ((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Ends the finished child and hands its result back, as Android does. */
    private void returnResult(Activity child) {
        // Requires that the child finished on its own before its result is delivered.
        assertTrue(child.isFinishing());
        // Drives the child's controller through pause, stop and destroy, then removes it from
        // controllers. The != null check only turns that lifecycle chain into the boolean removeIf
        // needs.
        controllers.removeIf(c -> c.get() == child && c.pause().stop().destroy() != null);
        // Delivers the child's result code and data to the wizard, matched to the request by the
        // child's launch intent.
        shadowOf(wizard).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the 15th of next month on the calendar the date row opens; returns the label the row should show. */
    private String pickDate(View dateRow) throws Exception {
        // Tapping the row's root opens the calendar as a separate activity, which follow then
        // returns.
        tap(dateRow.findViewById(R.id.root));
        Activity calendar = follow(wizard);
        ListView picker = calendar.findViewById(R.id.pickerView);
        // Item 1 of the picker's adapter is rendered directly, without laying out the list. The
        // label built below assumes this item is next month.
        ViewGroup month = (ViewGroup) picker.getAdapter().getView(1, null, picker);
        // Row 0 of the month view is skipped and every other row is scanned. Each day whose text
        // is exactly "15" gets tapped.
        for (int week = 1; week < month.getChildCount(); week++) {
            ViewGroup days = (ViewGroup) month.getChildAt(week);
            for (int d = 0; d < days.getChildCount(); d++) {
                if (((TextView) days.getChildAt(d)).getText().toString().equals("15")) tap(days.getChildAt(d));
            }
        }
        returnResult(calendar);
        // Builds the expected label from today's date. On the 31st, before a 30-day month, adding
        // one month clamps to the 30th, and setting day 15 still lands on the 15th. The pattern
        // uses the default locale.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        return new SimpleDateFormat("EEE dd MMM yyyy").format(day.getTime());
    }

    private void approveBilling() {
        // Installs a callback that accepts every charge. It copies the details into charged and
        // adds the amount formatted with Locale.US, so 45.0 becomes "45.00". The first test's
        // first attempt, made before this is installed, is declined.
        server.setBilling((what, amount, details) -> {
            charged.putAll(details);
            charged.put("amount", String.format(Locale.US, "%.2f", amount));
            return true;
        });
    }

    /** Confirms the purchase on the payment step and follows it to the purchase screen. */
    private Activity purchase(View payment) throws Exception {
        // Taps purchase, accepts the confirmation with the positive button, then returns the
        // purchase activity that the wizard started.
        tap(payment.findViewById(R.id.purchase_button));
        dialogButton(DialogAction.POSITIVE);
        return follow(wizard);
    }

    @Test
    public void emailVoucherGoesFromDetailsThroughDeliveryToPaymentAndBilling() throws Exception {
        openWizard();
        View details = page(CheckoutPageFragment.class);
        // Your name comes prefilled from the profile fetched in openWizard.
        assertEquals("Jane Doe", field(details, R.id.your_name).getText().toString());
        field(details, R.id.their_name).setText("Sam");
        field(details, R.id.amount).setText("50");
        field(details, R.id.personal_message).setText("Happy birthday");
        tap(details.findViewById(R.id.next_button));
        assertEquals(1, step());

        View delivery = page(GiftingDeliveryFragment.class);
        // The email option's preview opens its own activity, which shows the email preview
        // drawable.
        tap(delivery.findViewById(R.id.delivery_email).findViewById(R.id.preview_button));
        Activity preview = follow(wizard);
        assertEquals(R.drawable.gifting_email_preview,
                shadowOf(((android.widget.ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getCreatedFromResId());
        tap(preview.findViewById(R.id.close_preview));
        // Closing only finishes the preview. No result is handed back to the wizard.
        assertTrue(preview.isFinishing());
        field(delivery, R.id.their_email).setText("sam@example.com");
        String date = pickDate(delivery.findViewById(R.id.email_delivery_date));
        assertEquals(date, field(delivery.findViewById(R.id.email_delivery_date), R.id.title).getText().toString());
        tap(delivery.findViewById(R.id.next_button));
        assertEquals(2, step());

        View payment = page(GiftingPaymentFragment.class);
        // The saved card and phone come from the profile.
        waitFor("the saved card", () -> field(payment, R.id.purchase_button).getText().toString().equals("Purchase for $50.00"));
        assertEquals("****-****-****-1111", field(payment, R.id.card_number).getText().toString());
        assertEquals("021 555 0199", field(payment, R.id.phone_number).getText().toString());
        assertEquals("$50.00", field(payment, R.id.total_value).getText().toString());
        // The terms switch must be on before a purchase. The second test shows the refusal when it
        // is off.
        tap(payment.findViewById(R.id.terms_and_conditions_switch));

        // This first attempt is declined. Dismissing the dialog and returning the result leaves
        // the wizard open, so purchase can be retried on the same payment page.
        Activity declined = purchase(payment);
        waitFor("the decline", () -> ShadowDialog.getLatestDialog() != null && dialogText().equals("Your payment was declined"));
        dialogButton(DialogAction.NEGATIVE);
        returnResult(declined);
        assertFalse(wizard.isFinishing());

        approveBilling();
        Activity paid = purchase(payment);
        waitFor("the payment", () -> field(paid.findViewById(android.R.id.content), R.id.payment_caption).getText().toString().equals("Payment complete"));
        // The charged amount matches the $50.00 shown. The saved card's number reaches billing
        // masked, as 12 dots followed by the last four digits.
        assertEquals("50.00", charged.get("amount"));
        assertEquals("gift voucher", charged.get("item"));
        assertEquals("............1111", charged.get("number"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(paid.findViewById(R.id.payment_finish));
        returnResult(paid);
        // Tapping finish and handing the purchase screen's result back makes the wizard itself
        // finish with RESULT_OK.
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void eachStepRefusesMissingDetailsAndPostageIsChargedAsShown() throws Exception {
        openWizard();
        View details = page(CheckoutPageFragment.class);
        // Each Next with a missing or invalid field shows one dialog and leaves the step
        // unchanged. The checks run name first, then amount.
        tap(details.findViewById(R.id.next_button));
        assertEquals("Please enter their name.", dialogText());
        field(details, R.id.their_name).setText("Sam");
        // "forty" is not a number, so it is refused with the same message as an empty amount.
        field(details, R.id.amount).setText("forty");
        tap(details.findViewById(R.id.next_button));
        assertEquals("Please enter a gift amount.", dialogText());
        field(details, R.id.amount).setText("40");
        tap(details.findViewById(R.id.next_button));

        View delivery = page(GiftingDeliveryFragment.class);
        tap(delivery.findViewById(R.id.next_button));
        // The delivery date is checked before the email address.
        assertEquals("Please choose a delivery date.", dialogText());
        String date = pickDate(delivery.findViewById(R.id.email_delivery_date));
        tap(delivery.findViewById(R.id.next_button));
        assertEquals("Please enter a valid email address.", dialogText());
        // Switching to post shows the postal fields, hides the email ones, and carries the chosen
        // date over to the post date row.
        tap(delivery.findViewById(R.id.delivery_post).findViewById(R.id.root));
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.post_details).getVisibility());
        assertEquals(View.GONE, delivery.findViewById(R.id.email_details).getVisibility());
        assertEquals(date, field(delivery.findViewById(R.id.post_delivery_date), R.id.title).getText().toString());
        field(delivery, R.id.post_name).setText("Sam Lee");
        field(delivery, R.id.post_address_1).setText("1 Queen Street");
        tap(delivery.findViewById(R.id.next_button));
        // With a name and first address line but no suburb, the suburb is reported.
        assertEquals("Please enter a suburb.", dialogText());
        field(delivery, R.id.post_suburb).setText("Ponsonby");
        field(delivery, R.id.post_postcode).setText("1011");
        field(delivery, R.id.post_city).setText("Auckland");
        tap(delivery.findViewById(R.id.next_button));
        assertEquals(2, step());

        View payment = page(GiftingPaymentFragment.class);
        // The entered 40 plus $5.00 postage gives the $45.00 on the purchase button.
        waitFor("the saved card", () -> field(payment, R.id.purchase_button).getText().toString().equals("Purchase for $45.00"));
        assertEquals("$5.00", field(payment, R.id.postage_value).getText().toString());
        // Touching the saved card asks first, then clears it for a new one.
        payment.findViewById(R.id.card_number).requestFocus();
        assertEquals("Do you want to edit your saved card details?", dialogText());
        dialogButton(DialogAction.POSITIVE);
        // Confirming the edit empties the saved card number so a new card can be typed.
        assertEquals("", field(payment, R.id.card_number).getText().toString());
        tap(payment.findViewById(R.id.purchase_button));
        assertEquals("Please enter the full name on your credit card.", dialogText());
        field(payment, R.id.card_name).setText("Jane Doe");
        field(payment, R.id.card_number).setText("4111111111111111");
        // The field groups the 16 digits in fours joined by dashes, while the charge below
        // receives the bare digits.
        assertEquals("4111-1111-1111-1111", field(payment, R.id.card_number).getText().toString());
        field(payment, R.id.card_expiry_month).setText("12");
        field(payment, R.id.card_expiry_year).setText("30");
        field(payment, R.id.card_cvc).setText("123");
        tap(payment.findViewById(R.id.purchase_button));
        // Terms are checked only after the card details are complete.
        assertEquals("You must accept the Beldavex Terms and Conditions to continue.", dialogText());
        tap(payment.findViewById(R.id.terms_and_conditions_switch));

        approveBilling();
        Activity paid = purchase(payment);
        waitFor("the payment", () -> field(paid.findViewById(android.R.id.content), R.id.payment_caption).getText().toString().equals("Payment complete"));
        // 40 plus 5.00 postage equals 45.00, so postage is charged as shown.
        assertEquals("45.00", charged.get("amount"));
        assertEquals("4111111111111111", charged.get("number"));
    }
}
