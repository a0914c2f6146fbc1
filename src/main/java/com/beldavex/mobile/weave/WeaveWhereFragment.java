/*
 * A screen for choosing where to search, by suburbs and by salons. Its state is a filters
 * JSONObject parsed from the arguments: "Suburbs" holds district ids and "Salons" holds salon JSON
 * objects. Two rows open picker activities under request codes 111 and 118, and onActivityResult
 * merges their results. A short list of top companies from the cached profile can also be toggled
 * in place, which edits "Salons". updateSummary rewrites both summary texts and rebuilds the list
 * after every change, and Save returns the filters to the calling activity.
 */
package com.beldavex.mobile.weave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.filter.SelectSuburbsActivity;
import com.beldavex.mobile.model.Salon;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeaveWhereFragment extends BaseFragment {

    /**
     * Every write to "Suburbs" or "Salons" in this class removes the key instead of storing an
     * empty array, and Save and updateSummary treat the presence of a key as that filter being
     * set.
     */
    private JSONObject filters;
    private View suburbsRow;
    private TextView suburbsValueView;
    private View salonsRow;
    private TextView salonsValueView;

    /**
     * The quick-pick salons, fixed once onCreateView has run; updateSummary rebuilds the list
     * items from this list each time.
     */
    private List<Salon> salons;
    private Customer salonRepository;
    private RecyclerView recyclerView;
    private FastAdapter adapter;
    private ItemAdapter wrapperAdapter;
    private Button saveButton;

    public WeaveWhereFragment() {
    }

    @SuppressWarnings("All")
    public static Fragment newInstance(JSONObject filters) {
        Fragment fragment = new WeaveWhereFragment();

        Bundle args = new Bundle();
        // Filters travel as a string, and onCreate parses them back, so the fragment edits its own
        // object rather than the caller's.
        args.putString("Filters", filters.toString());

        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Parsing happens here, before any view exists, so click handlers and updateSummary
            // can read filters.
            filters = new JSONObject(getArguments().getString("Filters"));
        } catch (JSONException ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weave_where, container, false);

        suburbsRow = view.findViewById(R.id.suburbs);
        suburbsRow.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("All")
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), SelectSuburbsActivity.class);

                    JSONArray districtsJson = filters.optJSONArray("Suburbs");
                    // The picker always receives a JSON array string, which is empty when no
                    // suburbs are chosen yet.
                    intent.putExtra("Districts", (districtsJson != null ? districtsJson : new JSONArray()).toString());

                    intent.putExtra("Filters", filters.toString());

                    // 111 is the code that onActivityResult reads as a suburb selection.
                    startActivityForResult(intent, 111);
                } catch (Exception ex) {
                }
            }
        });
        suburbsValueView = view.findViewById(R.id.suburbs_value);

        salonsRow = view.findViewById(R.id.salons);
        salonsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectSalonsActivity.class);
                try {
                    intent.putExtra("Filters", filters.toString());
                    intent.putExtra("ShowFilter", false);
                    intent.putExtra("AvailabilityCount", false);
                    intent.putExtra("IgnoreAvailability", true);
                } catch (Exception ex) {
                }
                // 118 is the code that onActivityResult reads as a salon selection.
                startActivityForResult(intent, 118);
            }
        });
        salonsValueView = view.findViewById(R.id.salons_value);

        salons = new ArrayList<>();

        ((BaseActivity) getActivity()).getApiClient();
        salonRepository = CachedApi.getCachedProfile();
        if (salonRepository != null) {
            // Adds salons and stops once four are held, so ten top companies yield the first four
            // in the profile's order.
            for (Salon Salon : salonRepository.getTopCompanies()) {
                salons.add(Salon);

                if (salons.size() >= 4) {
                    break;
                }
            }

            if (salons.size() > 1) {
                // Sorts by name with String.compareTo, which is case-sensitive, so "Zeta" comes
                // before "alpha" because uppercase code points are lower.
                Collections.sort(salons, new Comparator() {
                    @Override
                    public int compare(Object l, Object r) {
                        return compareSalons((Salon) l, (Salon) r);
                    }

                    public int compareSalons(Salon l, Salon r) {
                        return l.getName().compareTo(r.getName());
                    }
                });
            }
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new FastAdapter<>();
        // Rows are selected by tap only, and several salons can be selected at once.
        adapter.withSelectOnLongClick(false);
        adapter.withSelectable(true);
        adapter.withMultiSelect(true);
        adapter.withSelectionListener(new ISelectionListener<IItem>() {
            @Override
            public void onSelectionChanged(IItem iItem, boolean b) {
                // Every item updateSummary adds is a CompanyItem, so the cast holds.
                CompanyItem item = (CompanyItem) iItem;
                item.withSetSelected(b);

                try {
                    // This local array shadows the salons field and holds the filter's salon
                    // objects, not the quick-pick list.
                    JSONArray salons;
                    if (filters.has("Salons")) {
                        salons = filters.getJSONArray("Salons");
                    } else {
                        salons = new JSONArray();
                    }

                    if (!b) {
                        for (int index = 0; index < salons.length(); index++) {
                            // Entries are matched by their "id" against the item identifier, which
                            // updateSummary sets to the salon id.
                            if (salons.getJSONObject(index).getInt("id") == item.getIdentifier()) {
                                salons.remove(index);
                            }
                        }
                    } else {
                        // A salon is appended only if its id is absent, so selecting it again adds
                        // no duplicate; its full JSON is stored so updateSummary can read its
                        // name.
                        boolean found = false;
                        for (int index = 0; index < salons.length(); index++) {
                            if (salons.getJSONObject(index).getInt("id") == item.getIdentifier()) {
                                found = true;
                            }
                        }
                        if (!found) {
                            salons.put(item.getSalon().getJson());
                        }
                    }
                    // Removing the key when the array is empty keeps a present key meaning "salons
                    // chosen".
                    if (salons.length() == 0) {
                        filters.remove("Salons");
                    } else {
                        filters.put("Salons", salons);
                    }
                } catch (JSONException ex) {
                }

                adapter.notifyDataSetChanged();

                // updateSummary rebuilds every row, taking each row's selection from the edited
                // filters.
                updateSummary();
            }
        });

        wrapperAdapter = new ItemAdapter();

        // Stable ids come from the item identifiers, which are the salon ids.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(wrapperAdapter.wrap(adapter));

        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();

                    // If either filter is set, each one that is set goes back as a JSON string;
                    // otherwise only "Clear" is sent. For example, with two salons and no suburbs,
                    // the result has a "Salons" extra and nothing else.
                    if (filters.has("Suburbs") || filters.has("Salons")) {
                        if (filters.has("Suburbs")) {
                            intent.putExtra("Suburbs", filters.getJSONArray("Suburbs").toString());
                        }
                        if (filters.has("Salons")) {
                            intent.putExtra("Salons", filters.getJSONArray("Salons").toString());
                        }
                    } else {
                        intent.putExtra("Clear", true);
                    }

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } catch (JSONException ex) {
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The first fill of both summaries and the list, running after onCreateView has created
        // the views.
        updateSummary();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.weave_filter_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset) {
            // Reset clears both filters only on this screen; the result is sent only when Save is
            // pressed.
            filters.remove("Suburbs");
            filters.remove("Salons");
            updateSummary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("All")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 111) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns district objects, and only their "id" strings are kept,
                    // so [{"id":"5"},{"id":"9"}] becomes ["5","9"].
                    JSONArray selectedDistricts = new JSONArray(data.getStringExtra("Districts"));
                    if (selectedDistricts.length() > 0) {
                        JSONArray districtIDs = new JSONArray();
                        for (int i = 0; i < selectedDistricts.length(); i++) {
                            districtIDs.put(selectedDistricts.getJSONObject(i).getString("id"));
                        }
                        filters.put("Suburbs", districtIDs);
                    } else {
                        filters.remove("Suburbs");
                    }
                }
            } else if (requestCode == 118) {
                if (resultCode == Activity.RESULT_OK) {
                    JSONArray salons = new JSONArray(data.getStringExtra("Salons"));
                    if (salons.length() > 0) {
                        // The salon picker's objects are stored as they are returned, in the same
                        // shape the list listener writes.
                        filters.put("Salons", salons);
                    } else {
                        filters.remove("Salons");
                    }
                }
            }
        } catch (JSONException ex) {
        }

        // Runs for every result, cancelled ones included, so the screen always reflects the
        // current filters.
        updateSummary();
    }

    private void updateSummary() {
        try {
            if (filters.has("Suburbs")) {
                JSONArray suburbs = filters.getJSONArray("Suburbs");
                if (suburbs.length() == 1) {
                    // A single suburb is shown by name: getInt also reads a numeric string such as
                    // "5" as 5 for the CachedApi lookup.
                    suburbsValueView.setText(CachedApi.getDistrict(suburbs.getInt(0)).getName());
                } else {
                    // Otherwise the count is shown; three suburbs format suburbs_count with 3 and
                    // "s".
                    suburbsValueView.setText(String.format(getString(R.string.suburbs_count), suburbs.length(), "s"));
                }
            } else {
                suburbsValueView.setText(R.string.any);
            }
            if (filters.has("Salons")) {
                JSONArray jsonSalons = filters.getJSONArray("Salons");
                if (jsonSalons.length() == 1) {
                    // A single salon is named from its stored JSON, which is why whole salon
                    // objects are kept in the filters.
                    salonsValueView.setText(new Salon(jsonSalons.getJSONObject(0)).getName());
                } else {
                    salonsValueView.setText(String.format(getString(R.string.salon_count), jsonSalons.length(), "s"));
                }
            } else {
                salonsValueView.setText(R.string.any);
            }
        } catch (JSONException ex) {
        }

        // Rebuilds a fresh item per quick-pick salon, marked selected when its id appears in the
        // filter's salon list.
        List<IItem> items = new ArrayList<>(salons.size());
        for (int i = 0; i < salons.size(); i++) {
            CompanyItem item = (CompanyItem) new CompanyItem(salons.get(i)).withIdentifier(salons.get(i).getId());
            if (filters.has("Salons")) {
                try {
                    JSONArray jsonSalons = filters.getJSONArray("Salons");
                    for (int j = 0; j < jsonSalons.length(); j++) {
                        if (jsonSalons.getJSONObject(j).getInt("id") == salons.get(i).getId()) {
                            item.withSetSelected(true);
                        }
                    }
                } catch (JSONException ex) {
                }
            }

            items.add(item);
        }
        // Clearing before adding replaces every row, so no stale selection survives.
        wrapperAdapter.clear();
        wrapperAdapter.add(items);
    }

    @Override
    protected String getScreenName() {
        return "WeaveWhere";
    }

}
