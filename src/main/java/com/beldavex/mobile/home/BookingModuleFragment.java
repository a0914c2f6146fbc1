/*
 * Shows the home screen's upcoming-booking card. newInstance stores the module JSON as a string
 * argument and onCreate parses it back. onCreateView binds the views and wires the directions and
 * call buttons. onActivityCreated fills in the greeting, the reminder text and the booking
 * details. The booking field is only set in onActivityCreated, from the "booking" object, and the
 * button and link handlers read it when tapped, so they rely on that step having run. Navigation
 * goes through the host activity when it implements HomeNavigationListener.
 */
package com.beldavex.mobile.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.model.Salon;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.format.DateTimeFormatter;

public class BookingModuleFragment extends HomeModuleFragment {

	private TextView greetingView;
	private TextView messageView;
	private TextView bookingTime;
	private TextView serviceHeadline;
	private TextView companyName;
	private TextView companyAddress;
	private View directionsButton;
	private View callButton;
	
	/**
	 * Parsed module JSON; stays null if the "Data" argument fails to parse.
	 */
	private JSONObject bookingData;
	
	private com.beldavex.mobile.model.Booking booking;
	
	public static Fragment newInstance(JSONObject bookingData) {

		BookingModuleFragment fragment = new BookingModuleFragment();
		
		Bundle bundle = new Bundle();
		// Bundle has no JSONObject type, so the JSON is carried as a string and onCreate parses it
		// back under the same "Data" key.
		bundle.putString("Data", bookingData.toString());
		fragment.setArguments(bundle);
		
		return fragment;
		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		try {
			this.bookingData = new JSONObject(getArguments().getString("Data"));
		} catch (JSONException e) { }
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_module_booking, container, false);
					
		greetingView = (TextView) view.findViewById(R.id.hi);
		messageView = (TextView) view.findViewById(R.id.message);
		bookingTime = (TextView) view.findViewById(R.id.booking_time);
		serviceHeadline = (TextView) view.findViewById(R.id.service_headline);
		companyName = (TextView) view.findViewById(R.id.company_name);
		companyAddress = (TextView) view.findViewById(R.id.company_address);
		
		directionsButton = view.findViewById(R.id.get_directions);
		directionsButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
					FragmentActivity activity = getActivity();
					// A host that does not implement HomeNavigationListener gets no navigation,
					// but the tap is still tracked below.
					if (activity instanceof HomeNavigationListener) {
						
						Salon salon = booking.getCompany();
						
						((HomeNavigationListener) activity).openDirections(salon.getName(), 
								salon.getLatitude(), salon.getLongitude());
						
					}
					
					trackEvent("Home - HSM - Booking - Directions");
						
				}

			}
		);
		callButton = view.findViewById(R.id.call);
		callButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
					FragmentActivity activity = getActivity();
					if (activity instanceof HomeNavigationListener) {
						
						Salon salon = booking.getCompany();
						
						((HomeNavigationListener) activity).dial(salon.getPhoneNumber());
						
					}
					
					trackEvent("Home - HSM - Booking - Call");
						
				}

			}
		);
		
		return view;
			
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity()
				.getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
		
		// Falls back to "There" when no first name is stored, so the greeting still has a name;
		// trim drops spaces around a stored name.
		String firstName = preferences.getString(
				getActivity().getString(R.string.app_preferences_api_user_first_name), "There");
		firstName = firstName.trim();
		
		//Set headline
		greetingView.setText(String.format(getString(R.string.hi_user), firstName));
		
		//Set period
		String period = "tonight";
		// Uses the device clock in 24-hour form: hours 0-11 give "this morning", 12-16 give "this
		// afternoon", and 17-23 keep "tonight". For example, 16:59 gives afternoon and 17:00 gives
		// tonight.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < 12) {
			
			period = "this morning";
		}
		else if (hour < 17) {
			
			period = "this afternoon";
		}
		
		messageView.setText(String.format(getString(R.string.dont_forget_booking), period));
		
		// Turns the word "booking" in the reminder text into a tappable link that opens this
		// booking. The tap reads the booking field, which is parsed further down in this method.
		makeTextLink(messageView, "booking", new BaseFragment.LinkSpan.OnLinkClickListener() {
			
				@Override
				public void onLinkClicked() {
				
					try {
						
						FragmentActivity activity = getActivity();
						if (activity != null && activity instanceof HomeNavigationListener) {
							
							((HomeNavigationListener) activity).openBooking(booking);
							
						}
						
						trackEvent("Home - HSM - Booking - Booking");
					
					} catch (Exception ex) { }
						
				}

			}
		);
		
		//Parse booking into data model
		try {
			
			// Needs a "booking" object in the module data. If it is absent, the JSONException
			// skips every detail below and those views keep what the layout gave them.
			this.booking = new com.beldavex.mobile.model.Booking(bookingData.getJSONObject("booking"));
		
			//Show booking details
			SimpleDateFormat format = new SimpleDateFormat("h:mma");	
			// Formats with the threeten pattern h:mma and lowercases the result, so 14:30 shows as
			// "2:30pm".
			bookingTime.setText(booking.getAppointmentDateTime().format(DateTimeFormatter.ofPattern("h:mma"))
					.toLowerCase());
			serviceHeadline.setText(booking.getService().getHeadline());
			companyName.setText(booking.getCompany().getName());
			// Joins the street text and the region name with a comma; for example, "12 High St"
			// and "Leeds" become "12 High St, Leeds".
			companyAddress.setText(new StringBuilder(booking.getCompany().getAddressText())
					.append(", ").append(booking.getCompany().getRegion().getName()).toString());
		
		} catch (JSONException e) { e.printStackTrace(); }
		
	}
	
	@Override
	protected String getScreenName() { return null; }
	
};
