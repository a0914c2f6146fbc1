/*
 * Lists countries fetched from the API client on a background task and hands the tapped one back
 * to the calling activity. onActivityCreated starts the load, and its result fills a
 * CountryAdapter only while the fragment is still attached. A click reads the adapter item, puts
 * its JSON text into the result intent and finishes the activity.
 */
package com.beldavex.mobile.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Country;

import java.util.List;

public class CountrySelectFragment extends BaseScreenFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_country_select, container, false);
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Rows carry their own spacing, so the list's divider is removed and given zero height.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		// countries is filled on the worker thread in doInBackground and read only after
		// onPostExecute runs on the main thread.
		new AsyncTask<Void, Void, Boolean>() {

			List<Country> countries;

			@Override
			protected Boolean doInBackground(Void[] p1) {

				try {

					// Any exception, including a failed cast of the host activity, turns into a
					// false result and a toast rather than a crash.
					countries = ((BaseActivity)getActivity()).getApiClient().getCountries();
					return true;

				} catch (Exception ignored) {}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onLoaded(result);
			}

			protected void onLoaded(Boolean result) {

				if(result) {
					// The fragment may have been detached while the request ran, so both branches
					// check isAdded before using getActivity.
					if(isAdded())  {
						CountryAdapter adapter = new CountryAdapter(getActivity(), countries);
						setListAdapter(adapter);
					}
				} else if(isAdded()) {
					Toast.makeText(getActivity(), "Could not load countries", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		try {

			// The item is serialised to JSON text under the Country extra; a failure anywhere in
			// this block leaves the activity open with no result set.
			Country item = (Country)getListAdapter().getItem(position);

			Intent intent = new Intent();
			intent.putExtra("Country", item.getJson().toString());

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();

		} catch(Exception ignored) {}
	}

	@Override
	protected String getScreenName() {
		return "SelectCountry";
	}

	class CountryAdapter extends ArrayAdapter<Country>
	{
		private final LayoutInflater inflater;

		class CountryViewHolder
		{
			public TextView nameView;

			public CountryViewHolder(View root) {
				nameView = (TextView)root.findViewById(R.id.country_name);
			}
		}

		CountryAdapter(Context context, List<Country> countries) {
			super(context, R.layout.country_select_row, countries);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled: a row is inflated only when convertView is null, and its holder
			// is kept in the tag so findViewById runs once per row.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.country_select_row, null);
				convertView.setTag(new CountryViewHolder(convertView));
			}

			CountryViewHolder holder = (CountryViewHolder)convertView.getTag();

			Country item = getItem(position);
			// A null item leaves a recycled row showing the name it had before.
			if(item != null) {
				holder.nameView.setText(item.getName());
			}

			return convertView;
		}
	}
}
