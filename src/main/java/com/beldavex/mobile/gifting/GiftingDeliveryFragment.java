/*
 * Collects how and when a gift is delivered (by email or by post), checks the entries when Next is
 * tapped, writes them into the checkout activity's order JSON, and then posts a page-change event
 * carrying this page's index. The two delivery option views work as a pair: picking one unchecks
 * the other and swaps which details panel is visible. Both date views open the same calendar with
 * the same request code. The returned date is copied onto both views and sets dateSelected, so a
 * date chosen under one method carries over if the user switches. onCreate reads "Index" from the
 * arguments, so instances should come from newInstance.
 */
package com.beldavex.mobile.gifting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldavex.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * This fragment provides a UI for the purchaser to set details of how and when they would like their
 * gift to be delivered
 */
public class GiftingDeliveryFragment extends Fragment {

    /**
     * Page position read from the arguments in onCreate and sent back in the PageChangeEvent once
     * Next succeeds.
     */
    private int pageIndex;
    private GiftingDeliveryView emailDeliveryView;
    private EditText theirEmail;
    private GiftingDeliveryView postDeliveryView;
    private View emailDetails;
    private GiftingDeliveryDateView emailDeliveryDate;
    private View postDetails;
    private GiftingDeliveryDateView postDeliveryDate;
    private EditText postName;
    private EditText postCompany;
    private EditText postAddress1;
    private EditText postAddress2;
    private EditText postSuburb;
    private EditText postPostcode;
    private EditText postCity;
    private Button nextButton;

    /**
     * Starts false and becomes true only when the calendar returns RESULT_OK. Nothing resets it,
     * and Next stops with a dialog while it is false.
     */
    private boolean dateSelected;

    /**
     * Stores the index under "Index", the key onCreate reads back.
     */
    public static GiftingDeliveryFragment newInstance(int pageIndex) {
        GiftingDeliveryFragment fragment = new GiftingDeliveryFragment();
        Bundle args = new Bundle();
        args.putInt("Index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("Index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gifting_checkout_page_two, container, false);
        emailDeliveryView = (GiftingDeliveryView)view.findViewById(R.id.delivery_email);
        // Selecting email unchecks the post option and shows the email panel. A false selection
        // shows the post panel instead.
        emailDeliveryView.setListener(new GiftingDeliveryView.SelectionListener() {
            @Override
            public void onSelected(boolean selected) {
                postDeliveryView.setChecked(false);
                emailDetails.setVisibility((selected) ? View.VISIBLE : View.GONE);
                postDetails.setVisibility((selected) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPreview() {
                // Opens the preview screen, passing the drawable id that it should show.
                Intent intent = new Intent(getActivity(), GiftingPreviewActivity.class);
                intent.putExtra("ImageResId", R.drawable.gifting_email_preview);
                startActivity(intent);
            }
        });
        theirEmail = (EditText)view.findViewById(R.id.their_email);
        postDeliveryView = (GiftingDeliveryView)view.findViewById(R.id.delivery_post);
        postDeliveryView.setListener(new GiftingDeliveryView.SelectionListener() {
            @Override
            public void onSelected(boolean selected) {
                emailDeliveryView.setChecked(false);
                emailDetails.setVisibility((selected) ? View.GONE : View.VISIBLE);
                postDetails.setVisibility((selected) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPreview() {
                Intent intent = new Intent(getActivity(), GiftingPreviewActivity.class);
                intent.putExtra("ImageResId", R.drawable.gifting_post_preview);
                startActivity(intent);
            }
        });
        // Email is the starting choice. Next later reads emailDeliveryView.isChecked() to decide
        // which branch to validate and write.
        emailDeliveryView.setChecked(true);
        postDeliveryView.setChecked(false);
        emailDetails = view.findViewById(R.id.email_details);
        emailDeliveryDate = (GiftingDeliveryDateView)view.findViewById(R.id.email_delivery_date);
        emailDeliveryDate.setListener(new GiftingDeliveryDateView.DateClickListener() {
            @Override
            public void onDateClicked() {
                // Open the calendar for choosing a date
                Intent intent = new Intent(getActivity(), GiftingCalendarActivity.class);
                // Request code 101 is what onActivityResult matches. Both date views use it, and
                // the result updates both, so there is no need to know which one was tapped.
                startActivityForResult(intent, 101);
            }
        });
        postDetails = view.findViewById(R.id.post_details);
        postDeliveryDate = (GiftingDeliveryDateView)view.findViewById(R.id.post_delivery_date);
        postDeliveryDate.setListener(new GiftingDeliveryDateView.DateClickListener() {
            @Override
            public void onDateClicked() {
                // Open the calendar for choosing a date
                Intent intent = new Intent(getActivity(), GiftingCalendarActivity.class);
                startActivityForResult(intent, 101);
            }
        });
        postName = (EditText)view.findViewById(R.id.post_name);
        postCompany = (EditText)view.findViewById(R.id.post_company);
        postAddress1 = (EditText)view.findViewById(R.id.post_address_1);
        postAddress2 = (EditText)view.findViewById(R.id.post_address_2);
        postSuburb = (EditText)view.findViewById(R.id.post_suburb);
        postPostcode = (EditText)view.findViewById(R.id.post_postcode);
        postCity = (EditText)view.findViewById(R.id.post_city);
        nextButton = (Button)view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(nextClickListener);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the calendar's request code is handled here. A cancelled or failed result leaves
        // the dates and dateSelected as they were.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Retrieve the chosen date from the returned intent
                long date = data.getLongExtra("Date", 0L);
                // Both date views get the same value, so changing the delivery method after
                // picking a date still shows that date.
                emailDeliveryDate.setDate(date);
                postDeliveryDate.setDate(date);
                dateSelected = true;
            }
        } else {
            // Any other request code goes to the base Fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing a dialog and returning before any
     * key is put into the order data. Only when every check passes are the keys written and the
     * page-change event posted.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GiftingCheckoutActivity activity = (GiftingCheckoutActivity)getActivity();
            JSONObject jobj = activity.getOrderData();
            // Per field text edit data needs to be checked and sent to the checkout activity to append.
            if (!dateSelected) {
                // Comes first, so a missing date is reported before any email or address problem.
                activity.showDialogRes(R.string.whoops, R.string.enter_delivery_date);
                return;
            }
            if (emailDeliveryView.isChecked()) {
                String recipientEmail = theirEmail.getText().toString().trim();
                long deliveryDate = emailDeliveryDate.getDate();
                // The only email check is for an "@" after trimming. For example, "a@b" passes and
                // "ab" fails.
                if (!recipientEmail.contains("@")) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_valid_email);
                    return;
                }
                try {
                    jobj.put("delivery_method", "email");
                    jobj.put("recipient_email", recipientEmail);
                    // The date comes from the email date view, which holds the same value as the
                    // post one after a calendar result.
                    jobj.put("delivery_date", deliveryDate);
                }
                catch (JSONException e) {
                }
            } else {
                String postRecipient = postName.getText().toString().trim();
                // Company and the second address line are read but never required, so they may be
                // sent as empty strings.
                String postCompanyName = postCompany.getText().toString().trim();
                String postAddr1 = postAddress1.getText().toString().trim();
                String postAddr2 = postAddress2.getText().toString().trim();
                String postSuburbName = postSuburb.getText().toString().trim();
                String postCode = postPostcode.getText().toString().trim();
                String postCityName = postCity.getText().toString().trim();
                long deliveryDate = postDeliveryDate.getDate();
                // Required fields are checked in the order name, first address line, suburb,
                // postcode, city. Only the first empty one is reported.
                if (postRecipient.length() == 0) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_delivery_name);
                    return;
                }
                if (postAddr1.length() == 0) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_postal_address);
                    return;
                }
                if (postSuburbName.length() == 0) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_suburb);
                    return;
                }
                if (postCode.length() == 0) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_postcode);
                    return;
                }
                if (postCityName.length() == 0) {
                    activity.showDialogRes(R.string.whoops, R.string.enter_city);
                    return;
                }
                try {
                    jobj.put("delivery_method", "post");
                    jobj.put("delivery_date", deliveryDate);
                    // Post delivery adds a fixed post_amount of 5.00. The payment page adds it to
                    // "amount" to form the total, so 50 becomes 55.
                    jobj.put("post_amount", 5.00); // Flat postage amount
                    jobj.put("recipient_post_name", postRecipient);
                    jobj.put("recipient_company", postCompanyName);
                    jobj.put("recipient_street_address", postAddr1);
                    jobj.put("recipient_street_address_2", postAddr2);
                    jobj.put("recipient_suburb", postSuburbName);
                    jobj.put("recipient_postcode", postCode);
                    jobj.put("recipient_city", postCityName);
                }
                catch (JSONException e) {
                }
            }
            // Posted only after validation passes and the keys are written, carrying this
            // fragment's pageIndex.
            EventBus.getDefault().post(new GiftingCheckoutActivity.PageChangeEvent(pageIndex));
        }
    };
}
