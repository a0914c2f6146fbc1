/*
 * Shows a home-screen card that asks the user to review a booking. newInstance stores the module
 * JSON as a string argument, and onCreate parses it back into reviewData. onCreateView inflates
 * the card, adds a ReviewModuleView built from that same JSON, and wires the link view.
 * onActivityCreated then fills in the greeting, builds the booking field and turns the word
 * "review" in the message into a link. Both the link view and the text link hand the booking to
 * the host activity, with a rating of 0, when the host implements HomeNavigationListener, and then
 * track their own event.
 */
package com.beldavex.mobile.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Booking;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewModuleFragment extends HomeModuleFragment {
	private TextView greetingView;
	private TextView messageView;
	private LinearLayout reviewContainer;
	private View reviewLink;
	private JSONObject reviewData;
	private Booking booking;

	public static Fragment newInstance(JSONObject data) {
		ReviewModuleFragment fragment = new ReviewModuleFragment();

		Bundle bundle = new Bundle();
		// A Bundle cannot hold a JSONObject, so the JSON travels as text and onCreate parses it
		// again.
		bundle.putString("Data", data.toString());

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			String dataJson = getArguments().getString("Data");
			reviewData = new JSONObject(dataJson);
		} catch(JSONException e) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_module_review, container, false);

		greetingView = (TextView) view.findViewById(R.id.hi);
		messageView = (TextView) view.findViewById(R.id.message);
		reviewContainer = (LinearLayout) view.findViewById(R.id.review_container);

		// The module view parses its own Booking from the same JSON, separately from the booking
		// field that onActivityCreated sets.
		ReviewModuleView reviewView = new ReviewModuleView(getContext(), reviewData);
		reviewContainer.addView(reviewView);

		reviewLink = view.findViewById(R.id.link);
		reviewLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FragmentActivity activity = ReviewModuleFragment.this.getActivity();
				// A rating of 0 opens the booking with no stars chosen; the star row in
				// ReviewModuleView passes the tapped rating instead.
				if (activity instanceof HomeModuleFragment.HomeNavigationListener) {
					((HomeModuleFragment.HomeNavigationListener) activity).openBookingAt(booking, 0);
				}

				trackEvent("Home - HSM - Review - Now");
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get the first name of the user if available

		try {
			String firstName = getActivity().getSharedPreferences(getActivity().getString(R.string.app_preferences_file), Context.MODE_PRIVATE)
					.getString(getActivity().getString(R.string.app_preferences_api_user_first_name), "There").trim();
			greetingView.setText(String.format(getString(R.string.hi_user), firstName));

			// The booking field is set here, after the views exist, and the click listeners read
			// it only when they fire.
			booking = new Booking(reviewData.getJSONObject("booking"));
			messageView.setText(R.string.wed_love_your_feedback);
			// Only the word "review" inside the message becomes clickable, and a tap on it does
			// the same thing as a tap on the link view.
			makeTextLink(messageView, "review", new BaseFragment.LinkSpan.OnLinkClickListener() {
				public void onLinkClicked() {
					try  {
						FragmentActivity activity = getActivity();
						if (activity != null && activity instanceof HomeModuleFragment.HomeNavigationListener) {
							((HomeModuleFragment.HomeNavigationListener) activity).openBookingAt(booking, 0);
						}

						trackEvent("Home - HSM - Review - Link");
					} catch(Exception e) {}
				}
			});
		} catch(Exception e) {}
	}
}
