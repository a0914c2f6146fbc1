/*
 * Lets the user pick a product from a list. onCreateView sets up the RecyclerView and the row
 * click handler. onActivityCreated starts ProductLoadTask, which shows the overlay, fetches the
 * products in the background, and then adds one ProductItem per product or shows the empty view.
 * Tapping a row returns that product's JSON under "Product" as the activity result and finishes
 * the activity.
 */
package com.beldavex.mobile.product;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Extra;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.List;

public class ProductListFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private View emptyView;
    private FastAdapter adapter;
    private ItemAdapter itemAdapter;

    private int productId;
    private List<Extra> products;


    public static Fragment newInstance(int productId)
    {
        Fragment fragment = new ProductListFragment();

        Bundle args = new Bundle();
        // A 0 id is left out, and onCreate then leaves productId at its default of 0, so both
        // paths give the same value.
        if (productId != 0) {
            args.putInt("ProductId", productId);
        }
        fragment.setArguments(args);

        return fragment;
    }


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // newInstance always sets arguments, so args is non-null when the fragment was made
        // through it.
        if (args.containsKey("ProductId")) {
            this.productId = args.getInt("ProductId");
        }
    }


    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        progressView = view.findViewById(R.id.loading_overlay);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FastAdapter();
        itemAdapter = new ItemAdapter();

        // Stable ids are switched on before the adapter is attached to the RecyclerView.
        adapter.setHasStableIds(true);
        adapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
                ProductItem productItem = (ProductItem) item;
                Intent result = new Intent();
                // The product goes back as its JSON text, since the Extra object itself is not put
                // in the intent.
                result.putExtra("Product", productItem.getProduct().getJson().toString());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Rows are added later through itemAdapter, so the list stays empty until ProductLoadTask
        // finishes.
        recyclerView.setAdapter(itemAdapter.wrap(adapter));
        emptyView = view.findViewById(android.R.id.empty);

        return view;
    }


    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ProductLoadTask task = new ProductLoadTask();
        task.execute();
    }


    @Override protected String getScreenName()
    {
        return "Products";
    }


    /**
     * Task for downloading the product list.
     */
    class ProductLoadTask extends AsyncTask<Void, Void, Boolean>
    {
        private String errorMessage;


        @Override protected void onPreExecute()
        {
            // Runs on the main thread before the download, and the finally block in onPostExecute
            // hides the overlay again.
            showProgress();
        }


        @Override protected Boolean doInBackground(Void... voids)
        {
            try {
                // Writes the outer products field from the background thread. onPostExecute reads
                // it only when this returned true, so a failed load never touches an unset list.
                products = ((BaseActivity) getActivity()).getApiClient().getAllProducts();
                return true;
            } catch (Exception exception) {
                errorMessage = exception.getMessage();
                return false;
            }
        }


        @Override protected void onPostExecute(Boolean success)
        {
            // The load may finish after the screen has gone; its result is dropped then.
            if (!isAdded()) {
                return;
            }

            try {
                // Called first for both outcomes, before any row is added.
                itemAdapter.clear();

                if (success) {
                    // We succeeded; show the product list
                    if (products.size() > 0) {
                        for (Extra product : products) {
                            // Each product is added as a one-element array, in the order the API
                            // returned them.
                            itemAdapter.add(new IItem[]{new ProductItem(getActivity(), product)});
                        }
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // We failed to load
                    showDialog(getString(R.string.whoops), errorMessage);
                }
            }
            finally {
                // The finally block hides the overlay whether loading succeeded, failed, or
                // filling the list threw.
                hideProgress();
            }
        }
    }
}
