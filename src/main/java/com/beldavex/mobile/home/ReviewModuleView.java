/*
 * Shows one review row: the booked service's headline, its company and a star rating. It reads the
 * "booking" object from the module JSON passed in. Picking a rating opens that booking at the
 * chosen rating through the host activity, and then tracks a stars event.
 */
package com.beldavex.mobile.home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.reviews.RatingView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewModuleView extends LinearLayout {
	private TextView treatmentView;
	private RatingView ratingView;

	public ReviewModuleView(Context context, JSONObject bookingJson) {
		super(context);

		bindBooking(bookingJson);
	}

	private void bindBooking(JSONObject bookingJson) {
		try {
			// The booking is declared final so that the rating listener below can capture it.
			final Booking booking = new Booking(bookingJson.getJSONObject("booking"));

			View view = LayoutInflater.from(getContext())
					.inflate(R.layout.view_review_module_item, this, true);

			treatmentView = (TextView) view.findViewById(R.id.treatment);
			// Produces text such as "Haircut at Salon Rosa": the service headline, then " at ",
			// then the company name.
			treatmentView.setText(new StringBuilder(booking.getService().getHeadline())
					.append(" at ")
					.append(booking.getCompany().getName())
					.toString());

			ratingView = (RatingView) view.findViewById(R.id.rating);
			ratingView.setListener(new RatingView.RatingListener() {
				public void onRatingChanged(int rating) {
					// The view's context is cast to Activity; the fragment creates this view with
					// its own getContext(), which is the host activity.
					Activity activity = (Activity) getContext();
					if (activity instanceof HomeModuleFragment.HomeNavigationListener) {
						((HomeModuleFragment.HomeNavigationListener) activity).openBookingAt(booking, rating);
					}

					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).trackEvent("Home - HSM - Review - Stars");
					}
				}
			});
		} catch(JSONException e) {
			// The exception comes from reading the JSON, before the layout is inflated, so the row
			// stays empty.
			AppUtils.logException(getContext(), e);
		}
	}
}
