/*
 * Shows salons that match a typed query, optionally narrowed by a JSON filter string passed in the
 * "Filters" argument. onCreate parses the filters and picks the region, either the app's selected
 * region or the filter's RegionId. runSearch starts a SearchTask whose background step fetches the
 * salon list from the API client once, keeps it in salons, and rebuilds results by matching the
 * query words against salon and district names. On the UI thread, showResults sorts results by
 * name and installs a SalonResultAdapter. searchTask allows one search at a time and is cleared in
 * showResults' finally block.
 */
package com.beldavex.mobile.salons;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalonSearchFragment extends BaseScreenFragment {

	private JSONObject filters;
	private volatile SearchTask searchTask;
	private List<Salon> salons;
	private HashSet<District> suburbs;
	private final List<Salon> results = new ArrayList<>();
	private Country2 region;

	/**
	 * With no filter string, or an empty one, no arguments bundle is set, so onCreate leaves
	 * filters null and loadSalons takes the unfiltered search path.
	 */
	public static Fragment newInstance(String filters) {
		Fragment fragment = new SalonSearchFragment();
		if (!TextUtils.isEmpty(filters)) {
			Bundle bundle = new Bundle();
			bundle.putString("Filters", filters);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		region = AppUtils.getSelectedRegion();

		// A malformed filter string throws JSONException and is ignored, which leaves filters
		// null; a parsed object whose RegionId can't be read as an int keeps the selected region.
		try {
			Bundle bundle = getArguments();
			if (bundle != null && bundle.containsKey("Filters")) {
				filters = new JSONObject(bundle.getString("Filters"));
			}
			if (filters != null && filters.has("RegionId")) {
				// A region from the filters replaces the app's selected region, and loadSalons
				// reads it again before searching.
				this.region = CachedApi.getRegion(filters.getInt("RegionId"));
			}
		} catch (JSONException ignored) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_salons_search, container, false);

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions index the adapter's own array, copied from results when the adapter was built.
		Salon item = (Salon) getListAdapter().getItem(position);
		Intent intent = new Intent(getActivity(), SalonDetailActivity.class);
		intent.putExtra("SalonId", item.getId());
		startActivity(intent);
	}

	/**
	 * A call made while a search is running is dropped, not queued, so its query is never
	 * searched.
	 */
	public void runSearch(String query) {
		if (searchTask == null) {
			searchTask = new SearchTask();
			searchTask.execute(query);
		}
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	class SalonResultAdapter extends ArrayAdapter<Salon> {
		private final LayoutInflater inflater;

		public SalonResultAdapter(Context context, List<Salon> list) {
			// toArray copies the list, so clearing results in a later search leaves the rows on
			// screen unchanged until a new adapter is set.
			super(context, R.layout.salons_search_row, list.toArray(new Salon[0]));
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a holder in their tag, so only newly inflated rows pay
			// for the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.salons_search_row, null);
				SalonRowHolder row = new SalonRowHolder(convertView);
				convertView.setTag(row);
			}

			SalonRowHolder row = (SalonRowHolder) convertView.getTag();
			Salon item = getItem(position);

			row.nameView.setText(item.getName());
			row.suburbView.setText(item.getDistrict().getName());
			row.ratingView.setRating(item.getRating(), item.getRatingCount());

			return convertView;
		}

		class SalonRowHolder {
			public TextView nameView;
			public TextView suburbView;
			public HalfRatingView ratingView;

			public SalonRowHolder(View view) {
				nameView = (TextView) view.findViewById(R.id.salon_name);
				suburbView = (TextView) view.findViewById(R.id.salon_suburb);
				ratingView = (HalfRatingView) view.findViewById(R.id.salon_rating);
			}
		}
	}

	class SearchTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return loadSalons(params);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			showResults(success);
		}

		protected Boolean loadSalons(String... query) {
			try {
				// The salon list is fetched once per fragment instance, and later queries only
				// filter it again.
				if (salons == null) {
					CachedApi api = ((BaseActivity) getActivity()).getApiClient();
					suburbs = new HashSet<>(api.getDistricts().values());
					if (filters != null) {
						if (filters.has("RegionId")) {
							region = CachedApi.getRegion(filters.getInt("RegionId"));
						}
						// Each Suburbs entry is a district id resolved through CachedApi, and
						// duplicate ids collapse in the set.
						Set<District> suburbids = null;
						if (filters.has("Suburbs")) {
							JSONArray array = filters.getJSONArray("Suburbs");
							suburbids = new HashSet<District>(array.length());
							for (int i = 0; i < array.length(); i++) {
								suburbids.add(CachedApi.getDistrict(array.getInt(i)));
							}
						}
						String categoryId = null;
						if (filters.has("CategoryId")) {
							categoryId = filters.getString("CategoryId");
						}
						boolean favorite = filters.optBoolean("Favorite");
						boolean vip = filters.optBoolean("Vip");

						// A non-empty suburb set wins over the region. For example,
						// {"RegionId":3,"Suburbs":[]} searches all of region 3.
						if (suburbids != null && !suburbids.isEmpty()) {
							salons = ((BaseActivity) getActivity()).getApiClient().searchCompaniesByDistrict(categoryId, suburbids, null, filters.optBoolean("LowestPrice"), filters.optBoolean("HighestRated"), favorite, vip, false, false);
						} else {
							salons = ((BaseActivity) getActivity()).getApiClient().searchCompanies(categoryId, region.getId(), null, filters.optBoolean("LowestPrice"), filters.optBoolean("HighestRated"), favorite, vip, false, false);
						}
					} else {
						salons = ((BaseActivity) getActivity()).getApiClient().searchCompanies(null, region.getId(), null, false, false);
					}
				}

				results.clear();
				// The query is lowercased, trimmed and split on whitespace, and a salon is kept
				// when any word appears in its name or district name; break stops a salon from
				// being added twice. For example, "spa north" keeps "Day Spa" and every salon in
				// "North Beach". An empty query gives the single part "", which every name
				// contains, so all salons match.
				String searchTerm = query[0].toLowerCase().trim();
				String[] parts = searchTerm.split("\\s+");

				for (Salon salon : salons) {
					String salonName = salon.getName().toLowerCase();
					String suburb = salon.getDistrict().getName().toLowerCase();
					for (String part : parts) {
						if (salonName.contains(part) || suburb.contains(part)) {
							results.add(salon);
							break;
						}
					}
				}
				// The event records the raw query, not the lowercased and trimmed one.
				trackEvent("Salon - Browse - Search - Find", new Properties().putValue("result_count", results.size()).putValue("search_term", query[0]));
				return true;
			} catch (ApiException ignored) {} catch (Exception e) {
				AppUtils.logException(getActivity(), e);
			}
			return false;
		}

		protected void showResults(Boolean success) {
			try {
				// When the fragment is detached or the search failed, nothing is shown.
				if (!isAdded() || !success) {
					return;
				}

				if (results != null) {
					// String.compareTo is case-sensitive, so "Zen Spa" sorts before "aroma bar"
					// because uppercase letters come first.
					Collections.sort(results, new Comparator<Salon>() {
						@Override
						public int compare(Salon object1, Salon object2) {
							return compareSalons(object1, object2);
						}

						public int compareSalons(Salon object1, Salon object2) {
							String name1 = object1.getName();
							String name2 = object2.getName();
							return name1.compareTo(name2);
						}
					});
					SalonResultAdapter adapter = new SalonResultAdapter(
							getActivity(), results);
					setListAdapter(adapter);
				} else {
					setListAdapter(null);
				}
			} catch (Exception ignored) {} finally {
				// Clearing the field in finally lets runSearch start a new search even after a
				// failed or throwing one.
				searchTask = null;
			}
		}
	}
}
