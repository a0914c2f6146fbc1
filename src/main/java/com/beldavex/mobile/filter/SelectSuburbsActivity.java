/*
 * Lets the user pick suburbs and returns them to the caller. onCreate turns the Districts extra, a
 * JSON array of integer ids, into District objects and passes them with the Filters JSON to
 * SuburbSelectFragment. The fragment calls back on each change to update the title, and once on
 * save to finish with the result.
 */
package com.beldavex.mobile.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.District;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSuburbsActivity extends BaseActivity implements SuburbSelectFragment.SelectionListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suburb_select);

		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A malformed Districts or Filters string aborts setup with no fragment added.
		try {

			// On recreation the fragment manager restores the fragment, so it is added only on
			// first creation.
			if (savedInstanceState == null) {
				//set up the fragment
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

				// Load existing districts
				List<District> districts = null;
				if(getIntent().hasExtra("Districts")) {
					JSONArray districts_json = new JSONArray(getIntent().getStringExtra("Districts"));
					// An absent or empty array leaves districts null rather than an empty list.
					if(districts_json.length() > 0) {
						districts = new ArrayList<>(districts_json.length());
						for(int i = 0; i < districts_json.length(); i++) {
							// Each id is resolved through CachedApi, and whatever it returns is
							// added as is.
							District district = CachedApi.getDistrict(districts_json.getInt(i));
							districts.add(district);
						}
					}
				}

				transaction.add(R.id.fragment, SuburbSelectFragment.newInstance(
						new JSONObject(getIntent().getStringExtra("Filters")),
						districts));
				transaction.commit();
			}

		} catch (JSONException ignored) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

			case android.R.id.home:

				finish();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSelectionChanged(Set<District> selectedSuburbs) {
		// The set's size is formatted into the select_suburbs string, so the title tracks the
		// current count.
		setTitle(getString(R.string.select_suburbs, selectedSuburbs.size()));
	}

	@Override
	public void onSelectionSaved(Set<District> selectedSuburbs) {

		Intent intent = new Intent();

		// The result holds each district's own JSON object, joined into one array string under the
		// Districts extra.
		JSONArray districts_json = new JSONArray();

		for(District district : selectedSuburbs) {
			districts_json.put(district.getJson());
		}

		intent.putExtra("Districts", districts_json.toString());

		setResult(RESULT_OK, intent);
		finish();
	}
}
