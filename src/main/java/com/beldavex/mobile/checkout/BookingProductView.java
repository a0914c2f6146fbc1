/*
 * Builds one checkout row for an extra product bought alongside an existing booking. The
 * constructor stores the product and binds the row at once, so the view is filled as soon as it
 * exists, and any failure during binding is caught and logged instead of reaching the caller.
 */
package com.beldavex.mobile.checkout;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Extra;

public class BookingProductView extends LinearLayout {

    private Extra product;

    public BookingProductView(Context context, Extra product, Booking booking) {
        super(context);
        this.product = product;
        bindProduct(context, product, booking);
    }

    private void bindProduct(Context context, Extra product, Booking booking) {
        // A booking missing its service or company throws here; the error is logged and the row
        // is left partly bound.
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with attachToRoot true adds the layout under this LinearLayout and returns
            // this view itself, so the lookups below search only this row.
            View view = inflater.inflate(R.layout.view_checkout_booking_product, this, true);

            TextView name = (TextView) view.findViewById(R.id.product_name);
            name.setText(product.getName());
            TextView pickupHint = (TextView) view.findViewById(R.id.product_pickup_hint);
            pickupHint.setText(String.format("pick-up with your %s booking",
                    booking.getService().getHeadline()));

            PriceView price = (PriceView) view.findViewById(R.id.product_price);
            // The price depends on the booking as well as the product: the booking's company id
            // and its service's currency are passed along with it.
            price.showPriceForVariant(product, booking.getCompany().getId(),
                    booking.getService().getCurrency());
        }
        catch (Exception e) {
            Log.e("BookingProductView", "Could not bind checkout product row", e);
        }
    }
}
