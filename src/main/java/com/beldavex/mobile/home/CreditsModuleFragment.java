/*
 * Shows a home-screen credits module: a greeting with the stored first name, a message chosen from
 * the module's debits, and a child advertisement picker. The JSON given to newInstance is stored
 * as a string argument, parsed in onCreate, and read in onActivityCreated, after onCreateView has
 * created the views it fills. Link taps and address events go to the hosting activity, which the
 * code casts to HomeNavigationListener.
 */
package com.beldavex.mobile.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.Wrappers;
import com.beldavex.mobile.api.Booking;
import com.beldavex.mobile.instantbook.AdvertisementPickerFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsModuleFragment extends HomeModuleFragment {
	private TextView messageView;
	private TextView greetingView;
	private JSONObject moduleData;
	
	//Constructors
	public static Fragment newInstance(JSONObject data) {
		CreditsModuleFragment fragment = new CreditsModuleFragment();
		Bundle args = new Bundle();
		// A Bundle cannot hold a JSONObject, so its string form is stored and onCreate parses it
		// back.
		args.putString("Data", data.toString());
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Args
		try {
			// Arguments survive fragment recreation, so the same data is parsed again after a
			// restore.
			moduleData = new JSONObject(getArguments().getString("Data"));
		} catch (JSONException e) {
			//Nothing
		}
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_module_advertisement, container, false);
		greetingView = (TextView) view.findViewById(R.id.hi);
		messageView = (TextView) view.findViewById(R.id.message);
		return view;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Set greeting
		String name = getActivity().getSharedPreferences(getActivity().getString(R.string.app_preferences_file), Context.MODE_PRIVATE).getString(getActivity().getString(R.string.app_preferences_api_user_first_name), "There").trim();
		// The first name falls back to "There" when none is saved and is trimmed before it is put
		// into the hi_user format string.
		greetingView.setText(String.format(getString(R.string.hi_user), name));
		
		//Set message
		boolean creditReceivedRecently = false;
		boolean creditExpiringSoon = false;
		
		try {
			JSONArray debits = moduleData.getJSONArray("debits");
			for (int i = 0; i < debits.length(); i++) {
				Booking debit = new Booking(debits.getJSONObject(i));
				// Only the first debit that passes either test decides the message, and the expiry
				// test is checked before the created-at test. The window is 2*24*60*60*1000 =
				// 172,800,000 ms, two days; for example, a debit that expires in 30 hours sets
				// creditExpiringSoon, while one already past its expiry falls through to the
				// created-at test.
				if (debit.getExpiry() >= System.currentTimeMillis() && debit.getExpiry() - System.currentTimeMillis() <= 2 * 24 * 60 * 60 * 1000) {
					creditExpiringSoon = true;
					break;
				} else if ((System.currentTimeMillis() - debit.getCreatedAt()) <= 2 * 24 * 60 * 60 * 1000) {
					creditReceivedRecently = true;
					break;
				}
			}
		} catch (JSONException e) {
			//Nothing
		}
		
		if (creditExpiringSoon) {
			// The cast truncates the balance, so 12.75 shows as "$12 Bloom Dollars"; a missing
			// balance gives NaN, which casts to 0. The same linkText is then passed to
			// makeTextLink, so the two strings match.
			String linkText = String.format("$%d Bloom Dollars", (int) moduleData.optDouble("balance"));
			messageView.setText(String.format(getString(R.string.debit_expiring), linkText));
			makeTextLink(messageView, linkText, new BaseFragment.LinkSpan.OnLinkClickListener() {
				@Override public void onLinkClicked() {
					((HomeNavigationListener) getActivity()).openChat();
				}
			});
		} else if (creditReceivedRecently) {
			String linkText = String.format("$%d Bloom Dollars", (int) moduleData.optDouble("balance"));
			messageView.setText(String.format(getString(R.string.debit_new), linkText));
			makeTextLink(messageView, linkText, new BaseFragment.LinkSpan.OnLinkClickListener() {
				@Override public void onLinkClicked() {
					((HomeNavigationListener) getActivity()).openChat();
				}
			});
		} else {
			// No debit passed either test, so a fixed message is shown with no link.
			messageView.setText(R.string.collections_module_message);
		}
		
		//Advertisements
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// optJSONArray yields null when "advertisements" is absent, and that value is handed to
		// the picker unchanged.
		ft.replace(R.id.advertisements, AdvertisementPickerFragment.newInstance(moduleData.optJSONArray("advertisements")));
		ft.commit();
	}
	
	@Override protected String getScreenName() {
		return null;
	}
	
	/**
	 * The fragment is registered only between onResume and onPause, so onEvent runs only while it
	 * is in the foreground.
	 */
	@Override public void onResume() {
		super.onResume();
		
		//Register to receive messages
		EventBus.getDefault().register(this);
	}
	
	@Override public void onPause() {
		//Unregister
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	/**
	 * EventBus calls this for each AddressWrapper posted while registered; it opens the
	 * advertisement through the host activity and tracks the selection with the address's
	 * properties.
	 */
	@SuppressWarnings("unused")
	public void onEvent(Wrappers.AddressWrapper wrapper) {
		((HomeNavigationListener) getActivity()).openService(wrapper.address);
		trackEvent("Home - HSM - Advertisement - Select", wrapper.address.getProperties());
	}
}
