/*
 * Lists the services of one salon. The list comes from the popular endpoint, the VIP endpoint, or
 * a filtered search limited to that salon. The salon travels as a JSON string in the arguments and
 * is rebuilt in onCreate, and the filters start as defaultFilters. The filter button is shown only
 * in the filtered-search mode. Its result replaces the filters, cancels any running load and
 * starts a new FetchServicesTask, which replaces the adapter when it finishes.
 */
package com.beldavex.mobile.salons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.beldavex.mobile.FilterButtonView;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.filter.FilterActivity;
import com.beldavex.mobile.filter.ServiceFilterFragment;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.squareup.picasso.Picasso;
import com.segment.analytics.Properties;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends BaseScreenFragment {

    private FetchServicesTask loadTask;
    private FilterButtonView filterButton;
    private ServicesAdapter adapter;
    private JSONObject filters;
    /**
     * Rebuilt from the argument JSON; its id drives every request and the default filters.
     */
    private Salon company;
    private boolean isPopular;
    private boolean isVip;

    /**
     * company must be non-null, since its JSON is written into the arguments. The two flags choose
     * the endpoint, and popular is checked before VIP.
     */
    public static ServicesFragment newInstance(Salon company, boolean isPopular, boolean isVip) {
        ServicesFragment fragment = new ServicesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Company", company.getJson().toString());
        bundle.putBoolean("IsPopular", isPopular);
        bundle.putBoolean("IsVip", isVip);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Depends on the arguments from newInstance. defaultFilters runs after company is set, because
     * it reads the company id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            company = new Salon(new JSONObject(getArguments().getString("Company")));
            isPopular = getArguments().getBoolean("IsPopular");
            isVip = getArguments().getBoolean("IsVip");
            filters = defaultFilters();
        } catch (JSONException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_salon_services, container, false);


        // In popular or VIP mode the endpoints take no filters, so the button is hidden and has no
        // listener.
        filterButton = (FilterButtonView) rootView.findViewById(R.id.filter_button_);
        if (isPopular || isVip) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setListener(new FilterButtonView.OnFilterClickListener() {
                @Override
                public void onFilterClick() {
                    // Opens the filter screen for result with request code 125, passing the
                    // current filters and the salon-only defaults.
                    JSONObject defaultFilters = defaultFilters();
                    Intent intent = new Intent(getActivity(), FilterActivity.class);
                    intent.putExtra("FragmentClass", ServiceFilterFragment.class.getName());
                    intent.putExtra("Filters", filters.toString());
                    intent.putExtra("DefaultFilters", defaultFilters.toString());
                    startActivityForResult(intent, 125);
                    trackEvent("Salon - Services - Filter");
                }
            });
        }

        progressView = rootView.findViewById(R.id.loading_overlay);
        return rootView;
    }

    /**
     * Builds {"Salons": [{"id": <company id>}]}, so the filter screen starts and resets with only
     * this salon chosen. Example: company 42 gives {"Salons":[{"id":42}]}.
     */
    private JSONObject defaultFilters() {
        JSONObject defaultFilters = new JSONObject();
        try {
            JSONArray salonsArray = new JSONArray();
            JSONObject salonObj = new JSONObject();
            salonObj.put("id", company.getId());
            salonsArray.put(salonObj);
            defaultFilters.put("Salons", salonsArray);
        } catch (JSONException ex) {

        }
        return defaultFilters;
    }

    /**
     * The list view is available only after view creation, so the first load starts here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);

        loadTask = new FetchServicesTask();
        loadTask.execute();
    }

    /**
     * The superclass sees every result first; only code 125 is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 125:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        filters = new JSONObject(data.getStringExtra("Filters"));
                        // A running search is cancelled so that only the newest filters load.
                        if (loadTask != null) {
                            // With false, the running request is allowed to finish, but a
                            // cancelled AsyncTask does not call onPostExecute, so its stale result
                            // never replaces the list.
                            loadTask.cancel(false);
                        }
                        loadTask = new FetchServicesTask();
                        loadTask.execute();
                        updateFilterBadge();
                        trackFilterEvent("Salon - Services - Filter - Apply", new Properties(), filters);
                    } catch (JSONException ex) {

                    }
                }
                break;
        }
    }

    /**
     * Opens the service detail with BlockSalon set. The transition override is called right after
     * startActivity so that it applies to that launch.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        Service service = (Service) getListAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
        intent.putExtra("ServiceId", service.getId());
        intent.putExtra("BlockSalon", true);
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.slide_up_decelerate, R.anim.fade_out);

        trackEvent("Salon - Services - Select", ((Service) getListAdapter().getItem(position)).getProperties());
    }

    /**
     * Counts filter keys minus those never shown as user choices: SortOrder, Salons, MaxPrice,
     * Date, and RegionId when it equals the preferred region. Example: {Salons: [...], CategoryId:
     * "3", Sale: true} gives 3 - 1 = 2. If anything throws, the badge keeps its old value.
     */
    private void updateFilterBadge() {
        try {
            int selectedFilters = filters.names().length();
            Country2 region = AppUtils.getPreferredRegion();
            Iterator<String> it = filters.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("RegionId") && region != null && region.getId() == filters.optInt(key)) {
                    selectedFilters--;
                } else if (key.equals("SortOrder")) {
                    selectedFilters--;
                } else if (key.equals("Salons")) {
                    selectedFilters--;
                } else if (key.equals("MaxPrice")) {
                    selectedFilters--;
                } else if (key.equals("Date")) {
                    selectedFilters--;
                }
            }
            filterButton.setFilterBadgeValue(selectedFilters);
        } catch (Exception ex) {

        }
    }

    @Override
    protected String getScreenName() {
        return "SalonServiceMenu";
    }

    /**
     * Each task keeps its own result list, so a cancelled task cannot overwrite the services of a
     * newer one.
     */
    private class FetchServicesTask extends AsyncTask<Void, Void, Boolean> {

        List<Service> services;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Popular takes priority over VIP, and both bypass the filters entirely.
                if (isPopular) {
                    services = ((BaseActivity) getActivity()).getApiClient().getPopularServices(company.getId());
                } else if (isVip) {
                    services = ((BaseActivity) getActivity()).getApiClient().getVipServices(company.getId());
                } else {
                    // The search is limited to company_id taken from the salon itself; the Salons
                    // key in the filters is not sent. Sale is a parameter that only this screen
                    // adds.
                    Map<String, String> params2 = new HashMap<>();
                    params2.put("company_id", "" + company.getId());

                    if (filters.has("CategoryId")) {
                        params2.put("category_id", filters.getString("CategoryId"));
                    }
                    if (filters.optBoolean("Favorite")) {
                        params2.put("bookmarks", "1");
                    }
                    if (filters.optBoolean("Vip")) {
                        params2.put("vip", "1");
                    }
                    if (filters.optBoolean("Sale")) {
                        params2.put("sale", "1");
                    }
                    if (filters.has("SortOrder")) {
                        params2.put("order", filters.getString("SortOrder"));
                    }

                    services = ((BaseActivity) getActivity()).getApiClient().searchServices(params2);
                }
            } catch (Exception ex) {
                // Any failure, including a detached activity or a JSON error, turns into false.
                // onServicesLoaded then leaves the existing list in place.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onServicesLoaded(success);
        }

        /**
         * Replaces the adapter only when the load succeeded and the fragment is still attached.
         */
        protected void onServicesLoaded(Boolean success) {

            try {
                if (success && isAdded()) {
                    // The list is copied into an array because the adapter takes an array.
                    adapter = new ServicesAdapter(getActivity(), services.toArray(new Service[0]));
                    setListAdapter(adapter);

                    hideProgress();
                }
            } finally {
                // Cleared in finally, so a later filter result does not cancel a task that has
                // already finished.
                loadTask = null;
            }
        }
    }

    /**
     * Row images are requested only when a list image is set; otherwise a recycled row has its
     * image cleared.
     */
    static class ServicesAdapter extends ArrayAdapter<Service> {

        /**
         * Services are requested as square images of this pixel size.
         */
        private final int thumbnailSize;
        private final LayoutInflater inflater;
        private final Context context;

        public ServicesAdapter(final Context context, final Service[] values) {
            super(context, R.layout.salon_service_row, android.R.id.text1, values);
            this.context = context;

            inflater = LayoutInflater.from(context);
            thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.dp60);
        }

        /**
         * Rows are inflated once and then reused through their ViewHolder. All fields are set on
         * every bind, so a recycled row shows nothing from its earlier item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.salon_service_row, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Service item = getItem(position);

            if (!TextUtils.isEmpty(item.getListImage())) {
                Picasso.with(context)
                        .load(ThumbnailUrls.buildUrl(item.getListImage(), thumbnailSize, thumbnailSize))
                        .into(holder.image);
            } else {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
            holder.name.setText(item.getHeadline());
            holder.price.showPriceForRanges(item.getPrices(), item.getCurrency());

            // Limits the description to three lines and ends longer text with an ellipsis.
            holder.description.setEllipsize(TextUtils.TruncateAt.END);
            holder.description.setMaxLines(3);
            holder.description.setText(item.getDescription());

            return convertView;
        }

        /**
         * Uses the service id as the row id.
         */
        @Override
        public long getItemId(int i) {
            return getItem(i).getId();
        }

        class ViewHolder {
            public CircleImageView image;
            public TextView name;
            public PriceView price;
            public TextView description;

            public ViewHolder(View view) {
                image = (CircleImageView) view.findViewById(R.id.feature_image);
                name = (TextView) view.findViewById(R.id.service_name);
                price = (PriceView) view.findViewById(R.id.service_price);
                description = (TextView) view.findViewById(R.id.service_description);
            }
        }
    }
}
