/*
 * A checkout list row summarising one booked service: its headline, an optional stylist, the salon
 * name, the appointment time and the price. All binding happens once, in the constructor, and
 * nothing is kept in fields, so the row cannot be rebound later.
 */
package com.beldavex.mobile.checkout;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Service;

public class CheckoutServiceView extends LinearLayout {
    public CheckoutServiceView(Context context, Service service, Availability availability, String stylistName, String time) {
        super(context);

        bindService(context, service, availability, stylistName, time);
    }

    private void bindService(Context context, Service service, Availability availability, String stylistName, String time) {
        // Any exception while binding is logged and the row stays partly filled.
        try {
            // attachToRoot true returns this view with the layout added, so the lookups below
            // search this row.
            View view = LayoutInflater.from(context).inflate(R.layout.view_checkout_service, this, true);

            TextView serviceHeadline = (TextView)view.findViewById(R.id.service_headline);
            serviceHeadline.setText(service.getHeadline());

            TextView serviceStylist = (TextView)view.findViewById(R.id.service_stylist);

            // A null or empty stylist name hides the stylist line with GONE, so the line takes no
            // space.
            if (!TextUtils.isEmpty(stylistName)) {
                serviceStylist.setText("With " + stylistName);
            }

            else {
                serviceStylist.setVisibility(View.GONE);
            }

            TextView salonName = (TextView)view.findViewById(R.id.salon_name);
            // service.getCompany() must be non-null here; otherwise the exception is logged below
            // and the time and price stay unset.
            salonName.setText(service.getCompany().getName());

            TextView appointmentTime = (TextView)view.findViewById(R.id.appointment_time);
            appointmentTime.setText(time);

            PriceView grossPrice = (PriceView)view.findViewById(R.id.gross_price);
            // PriceView works out the price shown from the availability and the service.
            grossPrice.showProductPrice(availability, service);
        }

        catch (Exception e) {
            Log.e("CheckoutServiceView", "Failed to bind checkout service row", e);
        }
    }
}
