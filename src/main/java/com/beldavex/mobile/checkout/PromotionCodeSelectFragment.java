/*
 * Lets the user pick a promotion code for one checkout slot, either from a list passed in as a
 * JSON array string or by typing a code. Both paths finish the host activity with RESULT_OK and
 * put the chosen voucher's JSON in the Data extra. The list is parsed in onCreate, then marked and
 * added to the adapter in onActivityCreated, which runs after onCreateView has built that adapter.
 * A typed code is looked up and then validated against the response, availability and service ids
 * on a background task before any result is returned.
 */
package com.beldavex.mobile.checkout;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.model.Voucher;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCodeSelectFragment extends BaseFragment {

    private int responseId;
    private int availabilityId;
    private int serviceId;

    /**
     * Null when no codes argument was supplied, in which case onActivityCreated adds nothing to
     * the adapter.
     */
    private List<PromotionCodeItem> promotionCodes;

    private RecyclerView recyclerView;

    private ItemAdapter adapter;

    private EditText codeInput;
    private View submitButton;

    /**
     * Id of the voucher to show as already selected. It is compared with each voucher's id in
     * onActivityCreated.
     */
    private int selectedCodeId;

    /**
     * Packs every argument into the fragment's Bundle so they survive recreation. The codes key is
     * left out when codes is null, and onCreate reads that as having no list to show.
     */
    public static PromotionCodeSelectFragment newInstance(String codes, int responseId, int availId, int serviceId, int selectedCodeId) {
        PromotionCodeSelectFragment fragment = new PromotionCodeSelectFragment();

        Bundle b = new Bundle();

        if (codes != null)
            b.putString("PromotionCodes", codes);

        b.putInt("ResponseId", responseId);
        b.putInt("AvailabilityId", availId);
        b.putInt("ServiceId", serviceId);
        b.putInt("SelectedCodeId", selectedCodeId);

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PromotionCodeSelectFragment() {
    }

    @Override
    protected String getScreenName() {
        return "PurchasePromotionCodeSelect";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle args = getArguments();

            if (args.containsKey("PromotionCodes")) {

                // Each array element becomes a Voucher wrapped in a row item, in array order. If
                // parsing throws, the id reads below are skipped and those fields keep zero.
                JSONArray arr = new JSONArray(args.getString("PromotionCodes"));
                promotionCodes = new ArrayList<>(arr.length());

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    Voucher code = new Voucher(json);
                    promotionCodes.add(new PromotionCodeItem(getActivity(), code));
                }
            }

            responseId = args.getInt("ResponseId");
            availabilityId = args.getInt("AvailabilityId");
            serviceId = args.getInt("ServiceId");
            selectedCodeId = args.getInt("SelectedCodeId");

        } catch (JSONException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_promotion_code_select, container, false);

        // The loading overlay starts hidden until the submit task calls showProgress.
        progressView = view.findViewById(R.id.loading_overlay);
        progressView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        FastAdapter fastAdapter = new FastAdapter();
        fastAdapter.setHasStableIds(true);
        fastAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public boolean onClick(View v, IAdapter adapter, IItem item, int position) {

                Voucher promotionCode = ((PromotionCodeItem) item).getPromotionCode();

                // Taps on vouchers that are not applicable still return true, so the click counts
                // as handled, but the activity stays open and no result is set.
                if (promotionCode.isApplicable()) {

                    Intent intent = new Intent();
                    intent.putExtra("Data", promotionCode.getJson().toString());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }

                return true;
            }
        });

        adapter = new ItemAdapter<>();
        // wrap places the ItemAdapter's items inside the FastAdapter, which is the adapter the
        // RecyclerView actually uses.
        recyclerView.setAdapter(adapter.wrap(fastAdapter));

        codeInput = (EditText) view.findViewById(R.id.code);
        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The code is read and trimmed on the UI thread before the task starts, so the
                // background step never touches the EditText.
                final String code = codeInput.getText().toString().trim();

                new AsyncTask<Void, Void, Boolean>() {

                    // Assigned right after the lookup and before validation, so it is always set
                    // whenever the task reports success.
                    public Voucher voucher;

                    private String errorMessage;

                    @Override
                    protected void onPreExecute() {
                        showProgress();
                    }

                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        return checkCode(arg0);
                    }

                    protected Boolean checkCode(Void... arg0) {

                        try {

                            // Two calls in order. The lookup builds the voucher from the code's
                            // JSON, then validation checks that code against this slot's response,
                            // availability and service ids. Either call may throw, which lands in
                            // the catch blocks below.
                            JSONObject json = ((BaseActivity) getActivity()).getApiClient().lookupPromotionCode(code);
                            voucher = new Voucher(json);

                            boolean applied = ((BaseActivity) getActivity()).getApiClient().validateVoucherForSlot(code, responseId, availabilityId, serviceId);

                            if (applied) {
                                return true;
                            } else {
                                // A plain false from validation becomes the generic cannot-apply
                                // message.
                                errorMessage = getString(R.string.code_cannot);
                            }

                        } catch (ApiException ex) {
                            // Exceptions keep their own message, which may be null or empty.
                            // showResult then falls back to the unexpected-error string.
                            errorMessage = ex.getMessage();
                        } catch (Exception ex) {
                            errorMessage = ex.getMessage();
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean passed) {
                        showResult(passed);
                    }

                    protected void showResult(Boolean passed) {
                        // The fragment may have been detached while the request ran, and
                        // getActivity would then return null.
                        if (!isAdded())
                            return;

                        if (passed) {

                            Intent intent = new Intent();
                            intent.putExtra("Data", voucher.getJson().toString());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                        } else {

                            // On failure the overlay is hidden so the user can edit the code and
                            // try again. On success it stays up while the activity finishes.
                            hideProgress();

                            ((BaseActivity) getActivity()).showDialog(
                                    getString(R.string.whoops),
                                    (TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage));
                        }
                    }

                }.execute();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (promotionCodes != null) {

            // Only the first voucher whose id equals selectedCodeId is marked, and an id with no
            // match marks none.
            for (PromotionCodeItem item : promotionCodes) {
                if (item.getPromotionCode().getId() == selectedCodeId) {
                    item.getPromotionCode().setSelected(true);
                    break;
                }
            }

            adapter.add(promotionCodes);
        }
    }

}
