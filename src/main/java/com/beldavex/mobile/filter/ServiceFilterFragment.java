/*
 * Turns the shared filter screen into a service filter that keeps a live service count up to date.
 * It hides the stylist, time, salon-group, location and distance-sort controls. Refreshes run on
 * the activity's creation and on delayed requests from the base class. All of them go through one
 * handler runnable, and searchTask acts as the busy flag, so only one ServiceSearchTask runs at a
 * time. The task maps the current filter JSON to query parameters, fetches service counts in the
 * background and updates the result button or shows an error dialog. An integer FilterContext
 * passed to newInstance is stored in the arguments and read back in onCreate.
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
import com.beldavex.mobile.api.TimeSlot;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Filter;
import com.beldavex.mobile.weave.SelectGroupActivity;
import com.beldavex.mobile.weave.SelectSalonsActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceFilterFragment extends FilterFragment {

	private ServiceSearchTask searchTask;
	
	private int filterContext;
	
	/**
	 * The same instance is posted and removed by scheduleRefresh. searchTask is assigned here and
	 * cleared by the task on completion or cancellation.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (searchTask != null) {
				// wait for current search to finish, then check again
				handler.postDelayed(this, 500);
			} else {
				searchTask = new ServiceSearchTask();
				searchTask.execute();
			}
		}
	};

	/**
	 * Both JSON objects must be non-null, since each is serialised with toString. The context is
	 * stored under "FilterContext".
	 */
	public static ServiceFilterFragment newInstance(JSONObject defaultFilter, JSONObject filter, int context) {
		ServiceFilterFragment fragment = new ServiceFilterFragment();
		Bundle args = new Bundle();
		args.putString("DefaultFilters", defaultFilter.toString());
		args.putString("Filters", filter.toString());
		args.putInt("FilterContext", context);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Bundle.getInt returns 0 for a missing key. If the arguments are absent, the
			// exception is swallowed and the field also stays 0.
			filterContext = getArguments().getInt("FilterContext");
		} catch (Exception ex) {
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Services are filtered without stylist, time, salon-group or location controls, so
		// distance sorting is hidden too.
		closedSalonsFilter.setVisibility(View.GONE);
		stylistsFilter.setVisibility(View.GONE);
		
		sortLayout.setVisibility(View.VISIBLE);
		sortTitle.setText(R.string.sort_services_by);
		timeGroup.setVisibility(View.GONE);
		sortDefault = R.id.sort_name;
		salonGroupView.setVisibility(View.GONE);
		locationGroup.setVisibility(View.GONE);
		distanceSortItem.setVisibility(View.GONE);

		return view;
	}
	
	private void refreshResults() {
		scheduleRefresh(0);
	}

	/**
	 * Cancels any queued run before posting, so rapid requests produce one search. A delay of zero
	 * or less runs on the next looper turn.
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests the initial count once the host activity exists.
		refreshResults();
	}

	@Override
	protected void openCategorySelect() {
		Intent i = new Intent(getActivity(), SelectGroupActivity.class);
		i.putExtra("Filters", getFilters().toString());
		// Count type 1: the picker counts services, as this screen does.
		i.putExtra("CountType", 1);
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
	protected void openSuburbSelect() {
		try {
			Intent i = new Intent(getActivity(), SelectSuburbsActivity.class);

			// A missing "Suburbs" key is sent as an empty array.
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
		// The delay from the base class is in milliseconds and goes through the same debounce.
		scheduleRefresh(requestNewFilterCount);
	}

	private class ServiceSearchTask extends AsyncTask<Void, Integer, Boolean> {
		
		private List<Filter> services;
		private boolean bookmarksOnly;
		private String errorMessage;
		private boolean vipOnly;
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// Read on the main thread before the background work starts.
			bookmarksOnly = favoriteSwitch.isChecked();
			vipOnly = vipSwitch.isChecked();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadServices(params);
		}

		protected Boolean loadServices(Void... params) {
			try {
				
				JSONObject filters = getFilters();
				HashMap<String, String> args = new HashMap<String, String>();
				// A RegionId in the filter takes priority over the app's selected region.
				args.put("region_id", "" + filters.optInt("RegionId", AppUtils.getSelectedRegion().getId()));

				// Price figures are always requested. Distance is appended only when a location is
				// available.
				args.put("type", "total,price");

				if (LocationTracker.getInstance(getActivity()).hasPermission()) {
					Location location = LocationTracker.getInstance(getActivity()).getLastLocation(false);
					if (location != null) {
						args.put("type", "total,price,distance");
						
						// Distance bounds are sent only as a pair, and only when coordinates are
						// sent too.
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
							// Suburb entries are bare integers. For example, [12,15] becomes
							// district_id "12,15", and an empty array adds no parameter.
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
							// Salon entries are objects, so only their id fields are joined. For
							// example, [{"id":5}] gives company_id "5".
							salonIds[i] = "" + salons.getJSONObject(i).getInt("id");
						}
						args.put("company_id", TextUtils.join(",", salonIds));
					}
				}

				if (filters.has("MinPrice")) {
					args.put("min_price", "" + filters.getInt("MinPrice"));
				}
				if (filters.has("MaxPrice")) {
					args.put("max_price", "" + filters.getInt("MaxPrice"));
				}
				
				// Any exception while building the parameters or calling the API is caught, and
				// its message is kept for the error dialog.
				services = ((BaseActivity) getActivity()).getApiClient().getServiceCount(args);
				
				return true;
				
			} catch (Exception e) {
				errorMessage = e.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread once the background work returns.
			showResult(result);
		}
		
		@Override
		protected void onCancelled() {
			// The progress bar is hidden only while attached, but the busy flag is always cleared
			// so later refreshes can start.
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
						// Shows the counts with the R.string.service label.
						updateResultButton(services, R.string.service);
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
