/*
 * Turns the shared filter screen into an appointment filter that keeps a live result count up to
 * date. The views are adjusted after the base layout is built. A search is requested when the
 * activity is created, when salons or stylists change while updates are not suppressed, or when
 * the base class asks for a delayed refresh. Every request goes through one handler runnable, and
 * searchTask serves as the busy flag, so only one AppointmentSearchTask runs at a time. The task
 * turns the current filter JSON into query parameters and fetches inventory counts off the main
 * thread. It then updates the result button or shows an error dialog.
 */
package com.beldavex.mobile.filter;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.stylist.SelectStylistsActivity;
import com.beldavex.mobile.weave.SelectGroupActivity;
import com.beldavex.mobile.weave.SelectSalonsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentFilterFragment extends FilterFragment {

	private AppointmentSearchTask searchTask;
	
	/**
	 * A single shared instance lets scheduleRefresh cancel a pending post with removeCallbacks.
	 * searchTask is set here on the main thread and cleared by the task when it finishes or is
	 * cancelled.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (searchTask != null) {
				// wait for current search to finish, then check again
				handler.postDelayed(this, 500);
			} else {
				searchTask = new AppointmentSearchTask();
				searchTask.execute();
			}
		}
	};

	/**
	 * Both filter objects are stored as JSON strings in the arguments, so neither may be null,
	 * because toString is called on each.
	 */
	public static AppointmentFilterFragment newInstance(JSONObject defaultFilter, JSONObject filter) {
		AppointmentFilterFragment fragment = new AppointmentFilterFragment();
		Bundle args = new Bundle();
		args.putString("DefaultFilters", defaultFilter.toString());
		args.putString("Filters", filter.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Appointment searches have no closed-salon option, but they do show the sort section with
		// name as the default.
		closedSalonsFilter.setVisibility(View.GONE);
		
		sortLayout.setVisibility(View.VISIBLE);
		sortTitle.setText(R.string.sort_appointments_by);
		titleLabel.setText(R.string.filter_appointments_by);
		sortDefault = R.id.sort_name;
		nameSortItem.setVisibility(View.VISIBLE);
		
		return view;
	}
	
	private void refreshResults() {
		scheduleRefresh(0);
	}

	/**
	 * Removing any queued run first collapses a burst of requests into one search. For example,
	 * three calls within a 300 ms delay start a single search 300 ms after the last call. A delay
	 * of zero or less posts for the next looper turn.
	 */
	private void scheduleRefresh(int delay) {
		handler.removeCallbacks(refreshRunnable);
		if (delay > 0) {
			handler.postDelayed(refreshRunnable,  delay);
		} else {
			handler.post(refreshRunnable);
		}
	}
	
	@Override
	protected void setSalons(Set<Salon> salons) {
		super.setSalons(salons);
		// While suppressUpdates is set, the selection is stored but no search starts.
		if (!suppressUpdates) {
			refreshResults();
		}
	}
	
	@Override
	protected void setStylists(Set<Stylist> stylists) {
		super.setStylists(stylists);
		if (!suppressUpdates) {
			refreshResults();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetches the first count once the host activity exists.
		refreshResults();
	}

	@Override
	protected void openCategorySelect() {
		Intent i = new Intent(getActivity(), SelectGroupActivity.class);
		i.putExtra("Filters", getFilters().toString());
		startActivityForResult(i, CATEGORY_REQUEST);
	}

	@Override
	protected void openSalonSelect() {
		Intent i = new Intent(getActivity(), SelectSalonsActivity.class);
		try {
			i.putExtra("Filters", getFilters().toString());
			i.putExtra("ShowFilter", false);
			i.putExtra("AvailabilityCount", false);
			i.putExtra("IgnoreAvailability", true);
		} catch (Exception e) {
		}
		startActivityForResult(i, SALON_REQUEST);
	}

	@Override
	protected void openStylistSelect() {
		Intent i = new Intent(getActivity(), SelectStylistsActivity.class);
		try {
			JSONObject filters = getFilters();
			// A missing "Stylists" key becomes an empty array. If the key holds a non-array value,
			// optJSONArray gives null, the toString throws, and the catch lets the picker open
			// without the extra.
			JSONArray stylists = filters.has("Stylists") ? filters.optJSONArray("Stylists") : new JSONArray();
			i.putExtra("SelectedStylists", stylists.toString());
		} catch (Exception e) {
		}
		startActivityForResult(i, STYLIST_REQUEST);
	}

	@Override
	protected void openSuburbSelect() {
		try {
			Intent i = new Intent(getActivity(), SelectSuburbsActivity.class);
			
			// Sends "[]" when no suburbs are selected, so the picker always receives an array.
			JSONArray districts = getFilters().optJSONArray("Suburbs");
			if (districts == null) {
				districts = new JSONArray();
			}

			i.putExtra("Districts", districts.toString());
			i.putExtra("Filters", getFilters().toString());
			startActivityForResult(i, SUBURB_REQUEST);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void applyFilters() {
		super.applyFilters();
	}
	
	@Override
	protected void refreshResults(int requestNewFilterCount) {
		// The base class passes a delay in milliseconds, which goes through the same debounce as
		// the other refreshes.
		scheduleRefresh(requestNewFilterCount);
	}

	class AppointmentSearchTask extends AsyncTask<Void, Integer, Boolean> {
		
		private List<Filter> appointments;
		private boolean bookmarksOnly;
		private String errorMessage;
		private boolean vipOnly;
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so the switch states are read
			// while the views are accessible.
			progressBar.setVisibility(View.VISIBLE);
			bookmarksOnly = favoriteSwitch.isChecked();
			vipOnly = vipSwitch.isChecked();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadAppointments(params);
		}

		protected Boolean loadAppointments(Void... params) {
			try {
				
				JSONObject filters = getFilters();
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("type", "total");
				// A RegionId in the filter wins over the app's selected region. For example,
				// {"RegionId":4} sends region_id "4".
				args.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));
				
				// Distance results and coordinates are requested only with permission and a known
				// last location. The distance bounds are sent only when both MinDistance and
				// MaxDistance are present.
				if (LocationTracker.getInstance(getActivity()).hasPermission()) {
					Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
					if (location != null) {
						args.put("type", "total,distance");
						
						if (filters.has("MinDistance") && filters.has("MaxDistance")) {
							args.put("min_distance", "" + filters.getInt("MinDistance"));
							args.put("max_distance", "" + filters.getInt("MaxDistance"));
						}
						
						args.put("latitude", "" + location.getLatitude());
						args.put("longitude", "" + location.getLongitude());
					}
				}
				
				if (filters.has("CategoryId")) {
					args.put("category_id", filters.getString("CategoryId"));
				}

				if (filters.has("Stylists")) {
					JSONArray stylists = filters.getJSONArray("Stylists");
					String[] ids = new String[stylists.length()];
					for (int i = 0; i < stylists.length(); ++i) {
						// Stylist entries are objects carrying an id. For example,
						// [{"id":3},{"id":7}] becomes employee_id "3,7". An empty array sends an
						// empty string, unlike the suburb and salon blocks, which skip empty
						// arrays.
						ids[i] = "" + stylists.getJSONObject(i).getInt("id");
					}
					args.put("employee_id", TextUtils.join(",", ids));
				}

				// optBoolean returns false for a missing key, so the flag is added only when it is
				// explicitly true.
				if (filters.optBoolean("Favorite")) {
					args.put("bookmarks", "1");
				}
				
				if (filters.optBoolean("Vip")) {
					args.put("vip", "1");
				}
				
				if (filters.optBoolean("Sale")) {
					args.put("sale", "1");
				}

				if (filters.has("Date")) {
					TimeSlot.addDateFilter(args, filters);
				}

				if (filters.has("Suburbs")) {
					JSONArray suburbs = filters.getJSONArray("Suburbs");
					if (suburbs.length() > 0) {
						String[] districtIds = new String[suburbs.length()];
						for (int i = 0; i < suburbs.length(); ++i) {
							// Suburbs are stored as plain integers, while salons are objects with
							// an id.
							districtIds[i] = "" + suburbs.getInt(i);
						}
						args.put("district_id", TextUtils.join(",", districtIds));
					}
				}
				if (filters.has("Salons")) {
					JSONArray salons = filters.getJSONArray("Salons");
					if (salons.length() > 0) {
						String[] salonIds = new String[salons.length()];
						for (int i = 0; i < salons.length(); ++i) {
							salonIds[i] = "" + salons.getJSONObject(i).getInt("id");
						}
						args.put("company_id", TextUtils.join(",", salonIds));
					}
				}
				
				if (filters.has("ProductId")) {
					args.put("product_id", "" + filters.getInt("ProductId"));
				}

				if (filters.has("MinPrice")) {
					args.put("min_price", "" + filters.getInt("MinPrice"));
				}
				if (filters.has("MaxPrice")) {
					args.put("max_price", "" + filters.getInt("MaxPrice"));
				}
				
				// Runs on the background thread. Any exception while building the arguments or
				// calling the API lands in the catch, which keeps the message for the dialog.
				appointments = ((BaseActivity) getActivity()).getApiClient().getInventoryCount(args);
				
				return true;
				
			} catch (Exception e) {
				errorMessage = e.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after doInBackground, so the views can be updated here.
			showResult(result);
		}
		
		@Override
		protected void onCancelled() {
			// Views are touched only while the fragment is attached, but the busy flag is always
			// released.
			if (isAdded()) {
				progressBar.setVisibility(View.GONE);
			}

			searchTask = null;
		}

		protected void showResult(Boolean success) {
			// searchTask is cleared even when the fragment is no longer added, so pending refreshes
			// are not blocked.
			if (isAdded()) {
				try {
					if (success) {
						// Shows the counts with the R.string.result label.
						updateResultButton(appointments, R.string.result);
					} else {
						((BaseActivity) getActivity()).showDialog(getString(R.string.whoops), errorMessage);
					}
				} finally {
					progressBar.setVisibility(View.GONE);
					
					searchTask = null;
				}
			}
			searchTask = null;
		}

	}

}
