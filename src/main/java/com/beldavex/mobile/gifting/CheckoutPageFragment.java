/*
 * Collects the sender name, recipient name, gift amount and message, checks them, and writes them
 * into the order JSON owned by the hosting GiftingCheckoutActivity. It then posts a
 * PageChangeEvent carrying its own page index on the default EventBus so the activity can move the
 * pager on. The index comes in through the arguments bundle built by newInstance and is read back
 * in onCreate. The sender field is prefilled from the cached profile when one exists.
 */
package com.beldavex.mobile.gifting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutPageFragment extends Fragment {
    private int pageIndex;
    private EditText yourNameField;
    private EditText theirNameField;
    private EditText amountField;
    private EditText messageField;

    private Button nextButton;

    /**
     * The index goes into the arguments bundle under "Index" so it is restored with the fragment;
     * onCreate reads it back with the same key.
     */
    public static CheckoutPageFragment newInstance(int pageIndex) {
        CheckoutPageFragment fragment = new CheckoutPageFragment();
        Bundle args = new Bundle();
        args.putInt("Index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment built without newInstance, so this line depends on
        // that factory.
        pageIndex = getArguments().getInt("Index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_gifting_checkout_page_one, container, false);

        yourNameField = (EditText) fragmentView.findViewById(R.id.your_name);
        Customer profile = CachedApi.getCachedProfile();
        if (profile != null) {
            // First and last names are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
            yourNameField.setText(profile.getFirstName() + " " + profile.getLastName());
        }

        theirNameField = (EditText) fragmentView.findViewById(R.id.their_name);
        amountField = (EditText) fragmentView.findViewById(R.id.amount);
        messageField = (EditText) fragmentView.findViewById(R.id.personal_message);

        nextButton = (Button) fragmentView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(nextClickListener);
        // Focusing the button keeps every text field unfocused when the page first shows.
        nextButton.requestFocus();

        return fragmentView;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires the host to be GiftingCheckoutActivity, and the object is shared
            // with the other pages, so values put here persist across pages.
            JSONObject orderData = ((GiftingCheckoutActivity)getActivity()).getOrderData();

            String yourName = yourNameField.getText().toString().trim();
            String theirName = theirNameField.getText().toString().trim();
            String giftAmount = amountField.getText().toString().trim();
            // Names and amount are trimmed, but the message is kept exactly as typed.
            String message = messageField.getText().toString();

            GiftingCheckoutActivity activity = (GiftingCheckoutActivity)getActivity();

            // Checks run in order and return at the first failure, so at most one dialog is shown
            // per tap.
            if (yourName.length() == 0) {
                activity.showDialogRes(R.string.whoops, R.string.enter_your_name);
                return;
            }
            if (theirName.length() == 0) {
                activity.showDialogRes(R.string.whoops, R.string.enter_their_name);
                return;
            }

            // Unparsable text leaves the amount at 0, so it gets the same prompt as an entered
            // zero. Negative and non-finite values get it too.
            double amount = 0;
            try {
                amount = Double.parseDouble(giftAmount);
            }
            catch (NumberFormatException ex) {
            }

            // Text "NaN" parses to NaN, for which amount <= 0 is false, so the isNaN test is what
            // rejects it; "12.50" passes as 12.5.
            if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
                activity.showDialogRes(R.string.whoops, R.string.enter_gift_amount);
                return;
            }

            try {
                orderData.put("sender_name", yourName);
                orderData.put("recipient_name", theirName);
                // Stored as a double, so "20" is written as 20.0; the checks above keep out the
                // NaN and infinite values that put would reject.
                orderData.put("amount", amount);
                orderData.put("message", message);

                //raise page change event
                EventBus.getDefault().post(new GiftingCheckoutActivity.PageChangeEvent(pageIndex));
            }
            catch (JSONException ex) {
            }
        }
    };
}
