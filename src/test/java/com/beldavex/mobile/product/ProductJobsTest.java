/*
 * Covers the product detail screen reached three ways: from a booking's add-on, from a product
 * link through the launch activity, and directly by id. The add-on test finds the booking for
 * service 101, checks the price text, and hands the product's result back to the booking detail,
 * which starts checkout with the product and booking as JSON extras. The link test checks the
 * service count and that the purchase button opens a filtered appointments screen. The last test
 * checks the not-found dialog for an unknown id.
 */
package com.beldavex.mobile.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.beldavex.mobile.AppTestCase;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.weave.WeaveActivity;
import com.beldavex.mobile.api.ApiClient;
import com.beldavex.mobile.booking.BookingDetailActivity;
import com.beldavex.mobile.checkout.CheckoutActivity;
import com.beldavex.mobile.model.Booking;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProductJobsTest extends AppTestCase {

    /** A booking's add-on product, its detail at the booking's salon, added to the booking. */
    @Test
    public void bookingProductShowsSalonPriceAndAddsToBooking() throws Exception {
        signIn("jane@example.com", "secret123");
        // Stays 0 if no booking in the history has service 101. If several do, the last one wins.
        int bookingId = 0;
        JSONObject login = server.login("jane@example.com", "secret123");
        for (Booking booking : new ApiClient(context(), login.getString("api_user"), login.getString("api_key")).getBookingHistory()) {
            if (booking.getService().getId() == 101) bookingId = booking.getId();
        }
        Activity detail = start(BookingDetailActivity.class, new Intent(context(), BookingDetailActivity.class).putExtra("BookingId", bookingId));
        // Waits until the add-on row is visible before clicking it.
        waitFor("the add-on", () -> detail.findViewById(R.id.product_extra_layout).getVisibility() == View.VISIBLE);
        click(detail, R.id.product_extra_layout);
        // Peeking leaves the intent for follow and keeps it to match the product's result to this
        // request later.
        Intent open = shadowOf(detail).peekNextStartedActivity();
        Activity product = follow(detail);
        waitFor("the product", () -> texts(product.findViewById(R.id.purchase_button)).length() > 0);
        String shown = texts(product.findViewById(R.id.fragment));
        // The main price appears as separate views, "$", "29", ".00" and "NZD", followed by the
        // $32.00 and VIP $26.00 prices.
        assertTrue(shown, shown.startsWith("Argan Repair Shampoo\n300ml\n$\n29\n.00\nNZD\n$32.00\nVIP price $26.00\n"
                + "Pick up with your Women's cut & blow-dry at Kowhai Hair Studio on "));
        // The price at this salon, and (from $20) the Oxipay split in the salon's currency.
        assertTrue(shown, shown.endsWith("Add to booking $29.00\nor 4 payments of $7.25\n"));

        // Adding it goes back to the booking, which opens the checkout for the product.
        click(product, R.id.purchase_button);
        // Hands the product's result to the booking detail under the original request. The booking
        // detail then starts checkout carrying both JSON extras.
        shadowOf(detail).receiveResult(open, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        Intent checkout = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(201, new JSONObject(checkout.getStringExtra("Product")).getInt("id"));
        assertEquals(bookingId, new JSONObject(checkout.getStringExtra("Booking")).getInt("id"));
    }

    /** A product link opens the product on its own: how many services offer it, and its appointments. */
    @Test
    public void productLinkShowsServiceCountAndOpensAppointments() throws Exception {
        signIn("jane@example.com", "secret123");
        // setPackage restricts the view intent to this app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("beldavex://product?id=202")).setPackage(context().getPackageName());
        Activity launch = start(LaunchActivity.class, link);
        // The launch activity handles the link by starting the product screen. Waiting with peek
        // leaves that intent for follow.
        waitFor("the product screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        Activity product = follow(launch);
        waitFor("the product", () -> texts(product.findViewById(R.id.purchase_button)).length() > 0);
        String shown = texts(product.findViewById(R.id.fragment));
        assertTrue(shown, shown.startsWith("Colour Protect Mask\n200ml\nAvailable with 1 service\n"));
        assertTrue(shown, shown.endsWith("View appointments\n"));
        click(product, R.id.purchase_button);
        Intent weave = shadowOf(product).getNextStartedActivity();
        assertEquals(WeaveActivity.class.getName(), weave.getComponent().getClassName());
        // For a linked product the button reads View appointments. It starts WeaveActivity with a
        // Filters JSON whose ProductId is 202.
        assertEquals(202, new JSONObject(weave.getStringExtra("Filters")).getInt("ProductId"));

        // Closed before the product arrives, the screen drops it.
        closeBeforeItLoads(ProductDetailActivity.class, new Intent(context(), ProductDetailActivity.class).putExtra("ProductId", 202));
    }

    /** A product the server doesn't know says so. */
    @Test
    public void unknownProductShowsServerMessage() throws Exception {
        signIn("jane@example.com", "secret123");
        start(ProductDetailActivity.class, new Intent(context(), ProductDetailActivity.class).putExtra("ProductId", 999));
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
        // The server does not know id 999, and the dialog text equals the not_found string
        // resource.
        assertEquals(context().getString(R.string.not_found), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
