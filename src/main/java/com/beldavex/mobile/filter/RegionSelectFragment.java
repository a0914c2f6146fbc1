/*
 * Lists the active regions of a country and returns the one the user taps to the calling activity.
 * The country comes from an optional Filters JSON argument's CountryId, falling back to the app's
 * selected country. Once the activity exists, a RegionLoader task fetches the regions off the main
 * thread and installs a RegionAdapter with the result. A tap then puts the chosen region's JSON
 * text in the result Intent under Region and finishes the activity with RESULT_OK.
 */
package com.beldavex.mobile.filter;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Country2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectFragment extends BaseScreenFragment {
    /**
     * Null unless the arguments hold a parseable Filters string; while it is null, the loader uses
     * the app's selected country instead.
     */
    private JSONObject filters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_select, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // Runs once per activity creation; the list has no adapter, and so no rows, until the task
        // delivers a successful result.
        new RegionLoader().execute();
    }

    public static Fragment newInstance(String filters) {
        RegionSelectFragment fragment = new RegionSelectFragment();
        Bundle bundle = new Bundle();
        // A null or empty string adds no Filters key, so onCreate leaves filters null.
        if (!TextUtils.isEmpty(filters)) {
            bundle.putString("Filters", filters);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle choices = getArguments();
        if (null != choices && choices.containsKey("Filters")) {
            try {
                // A malformed string throws JSONException, which is ignored, so filters stays
                // null.
                filters = new JSONObject(choices.getString("Filters"));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Items come from the RegionAdapter set in onRegionsLoaded, so a tap before that
            // adapter exists fails inside the try and does nothing.
            Country2 region = (Country2) getListAdapter().getItem(position);
            Intent data = new Intent();
            data.putExtra("Region", region.getJson().toString());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } catch (Exception e) {
        }
    }

    @Override
    protected String getScreenName() {
        return "SelectRegion";
    }

    private class RegionLoader extends AsyncTask<Void, Void, Boolean> {
        public List<Country2> regions;

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadRegions(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onRegionsLoaded(success);
        }

        protected Boolean loadRegions(Void... params) {
            try {
                // Example: filters {"CountryId":5} gives 5, while no filters or no CountryId key
                // falls back to the selected country's id.
                int countryId = filters != null && filters.has("CountryId")
                        ? filters.getInt("CountryId") : AppUtils.getSelectedCountry().getId();
                regions = ((BaseActivity) getActivity()).getApiClient().listActiveRegions(countryId);
                // A null list counts as failure, and so does any exception thrown while resolving
                // the id or calling the API.
                return regions != null;
            } catch (Exception e) {
                return false;
            }
        }

        protected void onRegionsLoaded(Boolean success) {
            // Checking isAdded skips the adapter if the fragment was detached while the request
            // ran; on failure nothing changes on screen.
            if (success && isAdded()) {
                setListAdapter(new RegionAdapter(getActivity(), regions));
            }
        }
    }

    class RegionAdapter extends ArrayAdapter<Country2> {
        private final LayoutInflater inflater;

        public RegionAdapter(Context context, List<Country2> data) {
            super(context, R.layout.region_select_row, data);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a holder is built only for a newly inflated view and is read back
            // from the view tag on every later call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.region_select_row, null);
                RegionViewHolder holder = new RegionViewHolder(convertView);
                convertView.setTag(holder);
            }
            RegionViewHolder holder = (RegionViewHolder) convertView.getTag();
            Country2 region = getItem(position);
            holder.nameView.setText(region.getName());
            return convertView;
        }

        class RegionViewHolder {
            public TextView nameView;

            public RegionViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.region_name);
            }
        }
    }
}
