/*
 * Base type for the home screen's module fragments. HomeNavigationListener lists the navigation
 * calls a host activity may implement; modules check getActivity() with instanceof before calling
 * them.
 */
package com.beldavex.mobile.home;

import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.model.Advertisement;
import com.beldavex.mobile.model.Booking;

public abstract class HomeModuleFragment extends BaseFragment {
	
	public interface HomeNavigationListener {
		
		void openTab(int categoryId);
		
		void openService(Advertisement ad);
		
		void openBooking(Booking booking);
		
		void openBookingAt(Booking booking, int rowId);
		
		void openDirections(String name, double latitude, double longitude);
		
		void dial(String phoneNumber);
		
		void openChat();
		
	}
			
}
