/*
 * Lists the customer's promotion codes in a RecyclerView, or shows an empty view when there are
 * none. LoadPromotionsTask runs on each onResume and after VoucherDialogFragment reports a new
 * code, and loadTask acts as the guard: it is non-null while a load is in flight and is cleared in
 * onPostExecute. Tapping a row opens PromotionCodeDetailActivity with the voucher's JSON as an
 * extra. The add button shows the code-entry dialog with this fragment as its listener.
 */
package com.beldavex.mobile.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.model.Voucher;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class PromotionsFragment extends BaseFragment
  implements VoucherDialogFragment.VoucherAddedListener {
  private RecyclerView recyclerView;
  private ItemAdapter<PromotionItem> itemAdapter;
  private FastAdapter<PromotionItem> fastAdapter;

  private Button addCodeButton;
  private View emptyView;

  private Customer promotionUser;

  private LoadPromotionsTask loadTask;

  public PromotionsFragment() {
  }

  public static Fragment newInstance() {
    return new PromotionsFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_promotions, container, false);

    progressView = view.findViewById(R.id.loading_overlay);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setItemAnimator(new DefaultItemAnimator());

    fastAdapter = new FastAdapter<>();
    itemAdapter = new ItemAdapter<>();

    fastAdapter.setHasStableIds(true);

    fastAdapter.withOnClickListener(new FastAdapter.OnClickListener<PromotionItem>() {
      @Override public boolean onClick(View v, IAdapter<PromotionItem> adapter, PromotionItem item,
        int position) {
        Intent intent = new Intent(getActivity(), PromotionCodeDetailActivity.class);
        intent.putExtra("PromotionCode", item.getPromotion().getJson().toString());
        startActivity(intent);

        return true;
      }
    });
    // Rows are added to itemAdapter, and wrapping the FastAdapter makes those items what the
    // RecyclerView displays.
    recyclerView.setAdapter(itemAdapter.wrap(fastAdapter));

    emptyView = view.findViewById(android.R.id.empty);

    addCodeButton = (Button) view.findViewById(R.id.add_code_button);
    addCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        VoucherDialogFragment voucherDialogFragment = new VoucherDialogFragment();
        voucherDialogFragment.setListener(PromotionsFragment.this);
        voucherDialogFragment.show(getActivity().getSupportFragmentManager(), "EnterCode");
        trackEvent("Promotions - Add Code");
      }
    });

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();

    // Skips starting a load while one is already running, so returning to the screen mid-load does
    // not start a second request.
    if (loadTask == null) {
      loadTask = new LoadPromotionsTask();
      loadTask.execute();
    }
  }


  /**
   * Called by VoucherDialogFragment once a code is added; it reloads under the same in-flight
   * guard as onResume.
   */
  @Override public void onVoucherAdded() {
    if (loadTask == null) {
      loadTask = new LoadPromotionsTask();
      loadTask.execute();
    }
  }

  @Override protected String getScreenName() {
    return "Promotions";
  }

  private class LoadPromotionsTask extends AsyncTask<Void, Void, Boolean> {
    private String errorMessage;

    @Override protected void onPreExecute() {
      showProgress();
    }

    /**
     * Every exception, not only API errors, is caught, and its message becomes the text of the
     * error dialog.
     */
    @Override protected Boolean doInBackground(Void... params) {
      try {
        // Refreshes the profile, unlike ProfileFragment, so that newly added promotion codes come
        // back with it. Every exception becomes the error message shown to the user.
        promotionUser = ((BaseActivity) getActivity()).getApiClient().refreshProfile(true);
        return true;
      } catch (Exception e) {
        errorMessage = e.getMessage();
      }
      return false;
    }

    @Override protected void onPostExecute(final Boolean success) {
      if (!isAdded()) {
        return;
      }

      try {
        if (success) {
          // A non-empty list replaces all rows, clearing first so they are not appended to the
          // previous load; an empty list only swaps the views and leaves the hidden adapter as it
          // was.
          if (!promotionUser.getPromotionCodes().isEmpty()) {
            List<PromotionItem> items = new ArrayList<>(promotionUser.getPromotionCodes().size());
            for (Voucher promotionCode : promotionUser.getPromotionCodes()) {
              items.add(new PromotionItem(getActivity(), promotionCode));
            }
            itemAdapter.clear();
            itemAdapter.add(items);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
          } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }
        } else {
          showDialog(getString(R.string.whoops),
            TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
        }
        // The overlay is hidden on both success and failure; the finally block clears loadTask so
        // the next onResume or added voucher can start a new load.
        hideProgress();
      } finally {
        loadTask = null;
      }
    }
  }
}
