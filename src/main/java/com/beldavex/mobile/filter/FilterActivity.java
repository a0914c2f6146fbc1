/*
 * Hosts one filter screen chosen by the FragmentClass extra and returns the edited filters.
 * onCreate parses the Filters and optional DefaultFilters JSON, builds the matching fragment and
 * sets its title. The fragment reports back through onFiltersSelected, which sends the JSON text
 * back as the Filters extra with RESULT_OK and closes the screen.
 */
package com.beldavex.mobile.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends BaseActivity implements FilterFragment.FilterCallback
{
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// A malformed Filters or DefaultFilters string throws JSONException, which ends setup with
		// no fragment attached.
		try {
			String s = getIntent().getStringExtra("FragmentClass");

			JSONObject filters = new JSONObject(getIntent().getStringExtra("Filters"));

			JSONObject defaults;
			// Without a DefaultFilters extra, the current filters also serve as the defaults.
			if(getIntent().hasExtra("DefaultFilters"))
				defaults = new JSONObject(getIntent().getStringExtra("DefaultFilters"));
			else
				defaults = new JSONObject(getIntent().getStringExtra("Filters"));

			Fragment fragment = null;
			// This test stands apart from the chain below; for the service class none of the later
			// tests match, so its fragment stays chosen. FilterContext falls back to 0 when
			// absent.
			if(s.equals(ServiceFilterFragment.class.getName())) {
				fragment = ServiceFilterFragment.newInstance(defaults, filters, getIntent().getIntExtra("FilterContext", 0));
				getSupportActionBar().setTitle(R.string.filter_services);
			}
			if(s.equals(SalonFilterFragment.class.getName())) {
				fragment = SalonFilterFragment.newInstance(defaults, filters);
				getSupportActionBar().setTitle(R.string.filter_salons);
			} else if(s.equals(AppointmentFilterFragment.class.getName())) {
				fragment = AppointmentFilterFragment.newInstance(defaults, filters);
				getSupportActionBar().setTitle(R.string.filter_appointments);
			} else if(s.equals(SuburbFilterFragment.class.getName())) {
				fragment = SuburbFilterFragment.newInstance(defaults, filters);
				getSupportActionBar().setTitle(R.string.filter_salons);
			}

			// An unknown class name leaves fragment null and the screen empty. After recreation
			// the fragment manager restores the earlier fragment, so one is added only on first
			// creation.
			if(fragment != null) {
				if (savedInstanceState == null) {
					transaction.replace(R.id.fragment, fragment);
					transaction.commit();
				}
			}

		} catch(JSONException ignored) {}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen without setting a result.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFiltersSelected(JSONObject filters) {
		Intent intent = new Intent();
		intent.putExtra("Filters", filters.toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
