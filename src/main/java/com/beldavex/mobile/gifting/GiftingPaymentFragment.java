/*
 * Final checkout page: it shows the price breakdown taken from the shared order JSON and prefills
 * card and phone fields from the customer profile loaded in the background. It then validates the
 * form, asks for confirmation, writes the payment fields into the order and posts a
 * PurchaseRequestEvent. The totals and the profile load run again each time the page becomes
 * visible to the user. The existingCard flag ties the parts together. The load task sets it when a
 * saved card is shown. While it is set, the focus listener asks before card fields can be edited.
 * The purchase step then sends only the flag instead of the card fields.
 */
package com.beldavex.mobile.gifting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.support.TermsAndConditionsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class GiftingPaymentFragment extends Fragment {

    /**
     * Set in onAttach. The cast throws ClassCastException if the host is another activity type.
     * Later used to reach the shared order data.
     */
    private GiftingCheckoutActivity checkoutActivity;
    private int pageIndex;
    /**
     * Sum of "amount" and "post_amount", recomputed each time the page becomes visible. Shown in
     * the totals, the confirm dialog and the purchase button.
     */
    private double total;
    private View loadingStatus;
    private TextView giftValue;
    private TextView postageValue;
    private TextView gstValue;
    private TextView totalValue;
    private View cardDetailsContainer;
    private EditText cardNumber;
    private TextView cardName;
    private TextView cardExpiryMonth;
    private TextView cardExpiryYear;
    private TextView cardCvc;
    private TextView phoneNumber;
    private Switch termsSwitch;
    private TextView termsDisplay;
    private Button purchaseButton;

    /**
     * True while the card fields show the saved card from the profile. Cleared when the user
     * chooses Edit in the focus dialog.
     */
    private boolean existingCard;
    /**
     * Mirrors the terms switch. Purchase refuses to go on while it is false.
     */
    private boolean termsAccepted;

    private LoadSavedCardTask cardLoadTask;

    public static GiftingPaymentFragment newInstance(int pageIndex) {
        GiftingPaymentFragment fragment = new GiftingPaymentFragment();
        Bundle args = new Bundle();
        args.putInt("Index", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        checkoutActivity = (GiftingCheckoutActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("Index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gifting_checkout_page_three, container, false);
        // Saved card detail loading
        loadingStatus = view.findViewById(R.id.loading_status);
        giftValue = (TextView)view.findViewById(R.id.gift_value);
        postageValue = (TextView)view.findViewById(R.id.postage_value);
        gstValue = (TextView)view.findViewById(R.id.gst_value);
        totalValue = (TextView)view.findViewById(R.id.total_value);
        // Card details
        cardDetailsContainer = (LinearLayout)view.findViewById(R.id.card_details_container);
        cardName = (TextView)view.findViewById(R.id.card_name);
        cardName.setOnFocusChangeListener(focusChangeListener);
        cardNumber = (EditText)view.findViewById(R.id.card_number);
        cardNumber.setOnFocusChangeListener(focusChangeListener);
        // Regroups the card number into dash-separated blocks of four after every edit.
        cardNumber.addTextChangedListener(new TextWatcher() {
            int prevL = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prevL = cardNumber.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Regroup the digits into blocks of four separated by dashes
                cardNumber.removeTextChangedListener(this);
                // Existing dashes are stripped and a dash is put before every fourth character
                // after the first. For example, "12345678" becomes "1234-5678" and "12345" becomes
                // "1234-5".
                String cs = cardNumber.getText().toString().replace("-", "");
                String fcs = "";
                for (int i = 0; i < cs.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        fcs += '-';
                    }
                    fcs += cs.charAt(i);
                }
                cardNumber.setText(fcs);
                // setText does not keep the cursor position, so the cursor is moved to the end so
                // typing can continue.
                cardNumber.setSelection(cardNumber.getText().length());
                cardNumber.addTextChangedListener(this);
            }
        });
        cardCvc = (TextView)view.findViewById(R.id.card_cvc);
        cardCvc.setOnFocusChangeListener(focusChangeListener);
        cardExpiryMonth = (TextView)view.findViewById(R.id.card_expiry_month);
        cardExpiryMonth.setOnFocusChangeListener(focusChangeListener);
        cardExpiryYear = (TextView)view.findViewById(R.id.card_expiry_year);
        cardExpiryYear.setOnFocusChangeListener(focusChangeListener);
        // Contact details
        phoneNumber = (TextView)view.findViewById(R.id.phone_number);
        // Purchase details
        termsSwitch = (Switch)view.findViewById(R.id.terms_and_conditions_switch);
        termsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggleView, boolean isChecked) {
                if (isChecked) {
                    termsAccepted = true;
                } else {
                    termsAccepted = false;
                }
            }
        });
        termsDisplay = (TextView)view.findViewById(R.id.terms_and_conditions_display);
        termsDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                startActivity(intent);
                // Runs the slide-up and fade-out animations for opening the terms screen.
                getActivity().overridePendingTransition(R.anim.slide_up_decelerate, R.anim.fade_out);
            }
        });
        // Purchase
        purchaseButton = (Button)view.findViewById(R.id.purchase_button);
        // Checks run in order (name, number, expiry month, expiry year, phone, terms), and each
        // only tests for empty text. The first failure shows a dialog and returns. Order data
        // changes only after the user confirms.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final GiftingCheckoutActivity activity = (GiftingCheckoutActivity)getActivity();
                // Check all necessary card detail fields are filled in
                if (cardName.getText().toString().isEmpty()) {
                    activity.showDialog(getString(R.string.whoops),
                            "Please enter the full name on your credit card.");
                    return;
                }
                if (cardNumber.getText().toString().isEmpty()) {
                    activity.showDialog(getString(R.string.whoops),
                            "Please enter the full 16-digit number of your credit card.");
                    return;
                }
                if (cardExpiryMonth.getText().toString().isEmpty()) {
                    activity.showDialog(getString(R.string.whoops),
                            "Please enter the card expiry month of your credit card.");
                    return;
                }
                if (cardExpiryYear.getText().toString().isEmpty()) {
                    activity.showDialog(getString(R.string.whoops),
                            "Please enter the card expiry year of your credit card.");
                    return;
                }
                if (phoneNumber.getText().toString().isEmpty()) {
                    activity.showDialog("Whoops!", "Please enter your preferred contact phone number.");
                    return;
                }
                if (!termsAccepted) {
                    activity.showDialog("Whoops!", "You must accept the Beldavex Terms and Conditions to continue.");
                    return;
                }
                MaterialDialog.Builder mb = new MaterialDialog.Builder(getActivity());
                mb.title("Confirm Purchase");
                // The total is shown with two decimals. For example, 50 + 5 shows "$55.00".
                mb.content("You are about to purchase a gift voucher for " +
                        String.format("$%.2f", total));
                mb.positiveText("OK");
                mb.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            String phone = phoneNumber.getText().toString();
                            JSONObject jobj = checkoutActivity.getOrderData();
                            jobj.put("phone_number", phone);
                            // Account balance is not used
                            jobj.put("use_balance", "0");
                            // See if existing card is being used.
                            jobj.put("existing_card", (existingCard) ? "1" : "0");
                            if (!existingCard) {
                                jobj.put("card_name", cardName.getText().toString());
                                // Dashes are removed and "*" becomes ".", which undoes the "." to
                                // "*" swap that formatCardNumber applies to a loaded number.
                                jobj.put("card_number", cardNumber.getText().toString().replace("-", "").replace("*", "."));
                                // Strips the "***" placeholder, leaving only digits the user
                                // typed.
                                jobj.put("card_cvc", cardCvc.getText().toString().replace("*",""));
                                jobj.put("card_expiry_month", cardExpiryMonth.getText().toString());
                                jobj.put("card_expiry_year", cardExpiryYear.getText().toString());
                            }
                            // Posted only if every put succeeds. The dialog is dismissed either
                            // way.
                            EventBus.getDefault().post(new GiftingCheckoutActivity.PurchaseRequestEvent());
                        }
                        catch (JSONException e) {
                        }
                        dialog.dismiss();
                    }
                });
                mb.negativeText("Cancel");
                mb.show();
            }
        });
        return view;
    }

    /**
     * Acts only while existingCard is true. Edit clears all five card fields and the flag, so
     * later focus no longer prompts. Cancel hides the keyboard and moves focus to the purchase
     * button so the field is left. cancelable(false) means the dialog can only be closed through
     * one of these two buttons.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus && existingCard) {
                MaterialDialog.Builder mb = new MaterialDialog.Builder(getActivity());
                mb.title(R.string.edit_card);
                mb.content(R.string.edit_card_confirm).positiveText(R.string.edit).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        existingCard = false;
                        cardName.setText("");
                        // Clearing the number fires the TextWatcher, which turns the empty text
                        // back into empty text.
                        cardNumber.setText("");
                        cardExpiryYear.setText("");
                        cardExpiryMonth.setText("");
                        cardCvc.setText("");
                        dialog.dismiss();
                    }
                }).negativeText("Cancel").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        purchaseButton.requestFocus();
                        dialog.cancel();
                    }
                }).cancelable(false).show();
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs each time the page becomes visible. It uses checkoutActivity and the views from
        // onCreateView, so both must already be set. With amount 50 and post_amount 5, the total
        // is 55. A missing post_amount counts as 0, but a missing amount gives NaN.
        if (isVisibleToUser) {
            // Update totals and load saved details.
            JSONObject jobj = checkoutActivity.getOrderData();
            total = jobj.optDouble("amount") + jobj.optDouble("post_amount", 0);
            giftValue.setText(String.format("$%.2f", jobj.optDouble("amount")));
            postageValue.setText(String.format("$%.2f", jobj.optDouble("post_amount", 0)));
            // Passes 15% of the total into the gst_total string. For example, a total of 55 gives
            // 8.25.
            gstValue.setText(getString(R.string.gst_total, total * 0.15));
            totalValue.setText(String.format("$%.2f", total));
            // Begin loading saved card details and injecting into fields
            cardLoadTask = new LoadSavedCardTask();
            // A new task starts on every visible event.
            cardLoadTask.execute((Void) null);
        }
    }

    /**
     * Takes characters 0 to 15 as four blocks of four joined by dashes, drops any characters past
     * the sixteenth, and turns "." into "*". For example, "1234........5678" becomes
     * "1234-****-****-5678". The input must have at least 16 characters or substring throws.
     */
    private String formatCardNumber(String cardNumber) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 12; i += 4) {
            if (sb.length() > 0) sb.append("-");
            sb.append(cardNumber.substring(i, i + 4));
        }
        return sb.toString().replace(".", "*");
    }

    /**
     * onPreExecute shows the loading indicator on the main thread. doInBackground fetches the
     * profile off that thread. onPostExecute applies the result and always hides the indicator.
     * Any exception in the fetch leaves savedCard null, so the fields are left unchanged.
     */
    class LoadSavedCardTask extends AsyncTask<Void, Void, Void> {

        private Customer savedCard;

        @Override
        protected void onPreExecute() {
            loadingStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                savedCard = ((GiftingCheckoutActivity)getActivity()).getApiClient().getProfile();
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Apply any loaded customer information
                if (savedCard != null) {
                    if (savedCard.isExistingCard()) {
                        cardName.setText(savedCard.getCardName());
                        // Setting the number fires the TextWatcher, which strips and re-adds the
                        // dashes and gives the same grouping.
                        cardNumber.setText(formatCardNumber(savedCard.getCardNumber()));
                        cardExpiryMonth.setText(savedCard.getCardExpiryMonth());
                        cardExpiryYear.setText(savedCard.getCardExpiryYear());
                        // Placeholder only: the purchase step strips the asterisks.
                        cardCvc.setText("***");
                        // Set saved card flag so the fields are only editable after confirming in a dialog box
                        existingCard = true;
                    }
                    // Set button text for total purchase
                    purchaseButton.setText(getString(R.string.purchase_for, total));
                    phoneNumber.setText(savedCard.getPhoneNumber());
                }
            }
            finally {
                loadingStatus.setVisibility(View.GONE);
            }
        }
    }
}
