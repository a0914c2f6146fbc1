/*
 * Filters a list of salons by keywords typed in free text, on a background task, and shows the
 * matches sorted by name. newInstance packs the full salon list and the selected set into the
 * arguments as JSON strings, and onCreate parses them back. When no full list arrives, the first
 * search fetches one from the API for the selected region and keeps it in allSalons for later
 * searches. Each startSearch call replaces the running SalonSearchTask, whose background step
 * fills the shared searchResults list and whose completion step sorts it and installs a fresh
 * adapter. A tapped row goes to the host activity as a SalonSelectionListener.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseScreenFragment;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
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

public class SearchSalonsFragment extends BaseScreenFragment {
    /**
     * Filled on the background thread by the search task and read on the main thread once the task
     * finishes; each search clears it first.
     */
    private final List<Salon> searchResults = new ArrayList<>();
    /**
     * Null until it is parsed from the arguments or fetched by the first search; once set, every
     * later search reuses it.
     */
    private List<Salon> allSalons;
    private Set<Salon> selectedSalons;
    /**
     * Set by startSearch and reset to null in onSearchFinished, so it refers to a task whose
     * result has not been shown yet.
     */
    private volatile SalonSearchTask searchTask;
    private boolean excludeAvailabilityOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_salons_search, container, false);
    }

    /**
     * Salons are stored as JSON strings because the arguments bundle holds only simple values; if
     * serializing fails, the key is left out and onCreate treats that list as absent.
     */
    public static SearchSalonsFragment newInstance(List<Salon> allSalons, Set<Salon> selectedSalons, boolean excludeAvailabilityOnly) {
        SearchSalonsFragment fragment = new SearchSalonsFragment();

        Bundle args = new Bundle();
        args.putBoolean("ExcludeAvailabilityOnly", excludeAvailabilityOnly);
        if (allSalons != null) {
            try {
                JSONArray salonsJson = new JSONArray();
                for (Salon s : allSalons) {
                    salonsJson.put(s.getJson());
                }

                args.putString("AllSalons", salonsJson.toString());
            } catch (Exception e) {
            }
        }

        if (selectedSalons != null) {
            try {
                JSONArray salonsJson = new JSONArray();
                for (Salon s : selectedSalons) {
                    salonsJson.put(s.getJson());
                }

                args.putString("Salons", salonsJson.toString());
            } catch (Exception e) {
            }
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as false.
            excludeAvailabilityOnly = args.getBoolean("ExcludeAvailabilityOnly");
        }

        // Without this key, allSalons stays null and the first search loads the salons from the
        // API instead.
        if (args != null && args.containsKey("AllSalons")) {
            try {
                JSONArray allSalonsJson = new JSONArray(getArguments().getString("AllSalons"));
                allSalons = new ArrayList<>();
                for (int i = 0; i < allSalonsJson.length(); i++) {
                    allSalons.add(new Salon(allSalonsJson.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }

        if (args != null && args.containsKey("Salons")) {
            try {
                JSONArray selectedSalonsJson = new JSONArray(getArguments().getString("Salons"));
                selectedSalons = new HashSet<>();
                for (int i = 0; i < selectedSalonsJson.length(); i++) {
                    selectedSalons.add(new Salon(selectedSalonsJson.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The host activity must implement SelectSalonsFragment.SalonSelectionListener, or this
        // cast fails.
        Salon salon = (Salon)getListAdapter().getItem(position);

        ((SelectSalonsFragment.SalonSelectionListener)getActivity()).onSalonSelected(this, salon);
    }

    /**
     * A search still running is cancelled, so that only the newest text is searched.
     */
    public void startSearch(String text) {
        if (searchTask != null) {
            // cancel(false) does not interrupt a background step that is already running, but
            // AsyncTask skips onPostExecute for a cancelled task, so its matches are never
            // installed.
            searchTask.cancel(false);
        }
        searchTask = new SalonSearchTask();
        searchTask.execute(text);
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    class SearchResultsAdapter extends ArrayAdapter<Salon> {
        private final LayoutInflater inflater;

        public SearchResultsAdapter(Context context, List<Salon> salons) {
            // The list is copied into a fresh array, so the adapter holds a snapshot, and a later
            // search that clears searchResults does not change rows already shown.
            super(context, R.layout.salons_search_row, salons.toArray(new Salon[0]));

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when none is offered, and its holder
            // is kept in the tag so later binds skip the view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.salons_search_row, null);
                convertView.setTag(new SearchResultRowHolder(convertView));
            }

            SearchResultRowHolder holder = (SearchResultRowHolder)convertView.getTag();
            final Salon salon = getItem(position);

            holder.salon = salon;
            holder.nameView.setText(salon.getName());
            holder.suburbView.setText(salon.getDistrict().getName());
            holder.ratingView.setRating(salon.getRating(), salon.getRatingCount());

            return convertView;
        }

        /**
         * Salon row view holder.
         */
        class SearchResultRowHolder {
            public TextView nameView;
            public TextView suburbView;
            public HalfRatingView ratingView;
            public Salon salon;

            /**
             * Creates the view holder.
             *
             * @param rootView Root view.
             */
            public SearchResultRowHolder(View rootView) {
                this.nameView = (TextView)rootView.findViewById(R.id.salon_name);
                this.suburbView = (TextView)rootView.findViewById(R.id.salon_suburb);
                this.ratingView = (HalfRatingView)rootView.findViewById(R.id.salon_rating);
            }
        }
    }

    /**
     * Search salons asynchronously.
     */
    class SalonSearchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // This lazy load runs once; the fetched list stays in the field, and later
                // searches filter it without another request.
                if (allSalons == null) {
                    allSalons = ((BaseActivity)getActivity()).getApiClient()
                            .searchCompanies(null, AppUtils.getSelectedRegion().getId(), null, false, excludeAvailabilityOnly);
                }

                searchResults.clear();

                // A salon matches when any one keyword appears in its name or its district name,
                // so "cut north" finds salons matching either word. Leading whitespace is trimmed
                // so it does not produce an empty first keyword.
                String[] keywords = args[0].trim().toLowerCase().split("\\s+");
                // For empty or whitespace-only text, trim gives "" and split yields one empty
                // keyword; every name contains "", so every salon matches.
                for (Salon salon : allSalons) {
                    String name = salon.getName().toLowerCase();
                    String suburb = salon.getDistrict().getName().toLowerCase();

                    for (String k : keywords) {
                        if (name.contains(k) || suburb.contains(k)) {
                            searchResults.add(salon);
                            break;
                        }
                    }
                }

                // The event records the untrimmed search text and the number of salons that
                // matched.
                trackEvent("Request - Salons - Search - Find", new Properties()
                        .putValue("result_count", searchResults.size()).putValue("search_term", args[0]));

                return true;
            } catch (ApiException e) {
            } catch (Exception e) {
                // An ApiException returns false without logging; any other failure is logged
                // before returning false.
                AppUtils.logException(getActivity(), e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSearchFinished(result);
        }

        protected void onSearchFinished(Boolean result) {
            try {
                // Results are shown only when the task succeeded and the fragment is still
                // attached to an activity.
                if (result && getActivity() != null) {
                    if (searchResults != null) {
                        // String.compareTo compares UTF-16 code units, so the order is
                        // case-sensitive: "Zen" sorts before "alpha" because uppercase letters
                        // come first.
                        Collections.sort(searchResults, new Comparator() {
                            @Override
                            public int compare(Object o, Object o2) {
                                return compareByName((Salon) o, (Salon) o2);
                            }

                            public int compareByName(Salon o1, Salon o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });

                        setListAdapter(new SearchResultsAdapter(getActivity(), searchResults));
                    } else {
                        setListAdapter(null);
                    }
                }
            } finally {
                // Cleared in finally, so a later startSearch does not cancel a task that has
                // already finished, even if showing the results throws.
                searchTask = null;
            }
        }
    }
}
