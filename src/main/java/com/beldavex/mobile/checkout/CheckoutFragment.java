/*
 * Runs a checkout screen for one of two purchases, picked by the arguments the factory methods
 * store: a bookable slot of a service, with an optional add-on product, or a single product
 * attached to an existing booking. onCreate parses those arguments, onCreateView wires the views,
 * and onActivityCreated builds the cart and starts CheckoutLoadTask, which fetches the account and
 * promo codes before the price, promo, balance and payment sections are filled in. The prices flow
 * through subtotal, then amountAfterPromo, then amountToPay, and that result feeds the purchase
 * button, the four-payment option and the confirm dialog. Any change to the promo, the balance
 * switch or the add-ons re-runs the refresh methods. Purchases and edits happen in child
 * activities started for a result, and onActivityResult routes each request code back to tracking,
 * navigation or updated state.
 */
package com.beldavex.mobile.checkout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.model.Voucher;
import com.beldavex.mobile.product.ProductDetailActivity;
import com.beldavex.mobile.support.TermsAndConditionsActivity;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Most price and refresh methods dereference account, so they assume CheckoutLoadTask has already
 * finished successfully.
 */
public class CheckoutFragment extends BaseFragment {

    private View promoLayout;
    private ImageView promoImage;
    private View promoCloseButton;
    private LinearLayout cartLayout;
    private View beldavexDollarsLayout;
    private TextView beldavexDollarsLabel;
    private Switch beldavexDollarsSwitch;
    private View promoCodeLayout;
    private TextView promoSelect;
    private View promoRemoveButton;
    private TextView promoDescription;
    private TextView promoDiscount;
    private TextView termsLabel;
    private Switch termsSwitch;
    private View paymentDetailsLayout;
    private TextView paymentDetailsLabel;
    private TextView paymentDetailsAction;
    private EditText phoneInput;
    private EditText notesInput;
    private View extraProductLayout;
    private ImageView extraProductImage;
    private ImageView extraProductLogo;
    private TextView extraProductName;
    private PriceView extraProductPrice;
    private View buttonLayout;
    private View oxipayLayout;
    private TextView oxipayLabel;
    private Button oxipayButton;
    private Button purchaseButton;

    /**
     * Set together with service in the slot path. It stays null in the product path, and many
     * branches use that null to pick the path.
     */
    private Availability availability;
    private Service service;
    /**
     * Set together with booking only when both the "Product" and "Booking" arguments were present
     * and parsed.
     */
    private Extra singleProduct;
    private Booking booking;
    /**
     * Stays null until CheckoutLoadTask returns, and is replaced on each load.
     */
    private Customer account;
    /**
     * Card fields are filled either from the account's stored card or from the payment edit
     * screen's result.
     */
    private String cardName;
    private String cardNumber;
    /**
     * A null CVC together with an existing stored card means the stored card is charged, in both
     * submitPurchase and the payment screen prefill.
     */
    private String cardCvc;
    private String cardType;
    private String expiryMonth;
    private String expiryYear;
    private Voucher selectedPromo;
    /**
     * Made non-null by the load task. Codes entered by hand on the selection screen are appended,
     * so the applicable count covers them.
     */
    private List<Voucher> promoCodes;
    /**
     * Created lazily on the first add-on result. As a HashSet it drops a second add of an equal
     * product, and only its first element is sent when purchasing.
     */
    private Set<Extra> extraProducts;
    /**
     * Fixed for the life of the fragment and sent as the checkout and order id in tracking and to
     * the four-payment flow.
     */
    private String cartId;

    private CheckoutLoadTask loadTask;
    /**
     * Only holds the flag that records whether the promo banner was dismissed.
     */
    private SharedPreferences preferences;

    /**
     * Keeps the product and booking as raw JSON strings. onCreate takes the product path only when
     * both keys are present.
     */
    public static Fragment newProductInstance(String productJson, String bookingJson) {
        Fragment fragment = new CheckoutFragment();
        Bundle args = new Bundle();
        args.putString("Product", productJson);
        args.putString("Booking", bookingJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Serialises both objects to JSON strings so that onCreate can rebuild them from the arguments
     * Bundle.
     */
    public static Fragment newAvailabilityInstance(Availability availability, Service service) {
        Fragment fragment = new CheckoutFragment();
        Bundle args = new Bundle();
        args.putString("Availability", availability.getJson().toString());
        args.putString("Service", service.getJson().toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any parse or lookup failure is swallowed, which leaves all four model fields null.
        try {
            preferences = getActivity().getSharedPreferences(
                    getString(R.string.app_preferences_file),
                    android.content.Context.MODE_PRIVATE);

            // The cart id is the user id, a colon, then the current time in milliseconds, so two
            // checkouts by the same user get different ids.
            cartId = String.format("%d:%d", CachedApi.getUserId(), System.currentTimeMillis());

            Bundle args = getArguments();
            // The slot path is checked first, and in it "Service" must also be present, or the
            // failure lands in the empty catch.
            if (args.containsKey("Availability")) {
                availability = new Availability(new JSONObject(args.getString("Availability")));
                service = new Service(new JSONObject(args.getString("Service")));
            }
            else if (args.containsKey("Product") && args.containsKey("Booking")) {
                singleProduct = new Extra(new JSONObject(args.getString("Product")));
                booking = new Booking(new JSONObject(args.getString("Booking")));
                // The booked service gives the product path its currency.
                service = booking.getService();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout, container, false);
        // progressView is inherited, and showProgress and hideProgress act on it, so it must be
        // assigned before the load task starts.
        progressView = view.findViewById(R.id.loading_overlay);

        promoLayout = view.findViewById(R.id.promo_layout);
        // Tapping the banner only records an event. Hiding it is left to the close button.
        promoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("Purchase - QCard Promo Tapped");
            }
        });
        promoImage = (ImageView) view.findViewById(R.id.promo_image);
        promoCloseButton = view.findViewById(R.id.promo_close_button);
        // Persisting the flag stops onPostExecute from showing the banner again on later
        // checkouts.
        promoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoLayout.setVisibility(View.GONE);
                preferences.edit().putBoolean("DidHideQCardCheckoutPromo1", true).apply();
                trackEvent("Purchase - QCard Promo Closed");
            }
        });

        cartLayout = (LinearLayout) view.findViewById(R.id.cart);

        beldavexDollarsLayout = view.findViewById(R.id.beldavex_dollars);
        beldavexDollarsLabel = (TextView) view.findViewById(R.id.beldavex_dollars_label);
        beldavexDollarsSwitch = (Switch) view.findViewById(R.id.beldavex_dollars_switch);
        // wasChecked is the new state of the switch. The total is recomputed before tracking, so
        // the button already shows the new amount.
        beldavexDollarsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean wasChecked) {
                refreshTotal();
                Properties properties = new Properties();
                properties.putAll(getAnalyticsProperties());
                properties.putValue("is_beldavex_dollars", wasChecked);
                trackEvent("Purchase - Beldavex Dollars", properties);
            }
        });

        promoCodeLayout = view.findViewById(R.id.promo_code);

        // In the product path the promo views are never looked up, so refreshPromo must return
        // early there or it would touch null fields.
        if (availability == null) {
            // cannot apply promo codes to a single product
            promoCodeLayout.setVisibility(View.GONE);
        } else {
            promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Known codes are passed along so the selection screen can list them. The
                    // choice comes back under request code 130.
                    Intent i = new Intent(getActivity(), PromotionCodeSelectActivity.class);
                    if (promoCodes != null && !promoCodes.isEmpty()) {
                        JSONArray array = new JSONArray();
                        for (Voucher code : promoCodes) {
                            array.put(code.getJson());
                        }
                        i.putExtra("PromotionCodes", array.toString());
                    }
                    i.putExtra("AvailabilityId", availability.getId());
                    i.putExtra("ServiceId", service.getId());
                    if (selectedPromo != null) {
                        i.putExtra("SelectedCodeId", selectedPromo.getId());
                    }
                    startActivityForResult(i, 130);
                    trackEvent("Purchase - Tapped Promo Code", getAnalyticsProperties());
                }
            });

            promoRemoveButton = view.findViewById(R.id.promo_remove);
            // Clearing the promo raises the amount the balance may cover, so the balance label and
            // the total are both refreshed.
            promoRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPromo = null;
                    refreshPromo();
                    refreshBeldavexDollars();
                    refreshTotal();
                    trackEvent("Purchase - Remove Promo Code", getAnalyticsProperties());
                }
            });
            promoSelect = (TextView) view.findViewById(R.id.promo_select);
            promoDescription = (TextView) view.findViewById(R.id.promo_description);
            promoDiscount = (TextView) view.findViewById(R.id.promo_discount);

        }

        termsLabel = (TextView) view.findViewById(R.id.terms_label);
        termsLabel.setText(R.string.agree_to_terms);
        // Only the "Terms & Conditions" part of the agree_to_terms text becomes tappable, and
        // tapping it opens the terms screen.
        makeTextLink(termsLabel, "Terms & Conditions", new LinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClicked() {
                Intent i = new Intent(getActivity(), TermsAndConditionsActivity.class);
                startActivity(i);
                trackEvent("Purchase - Terms", getAnalyticsProperties());
            }
        });
        // Its checked state is read only when Purchase is tapped, and it blocks the purchase if it
        // is unchecked.
        termsSwitch = (Switch) view.findViewById(R.id.terms_switch);

        paymentDetailsLayout = view.findViewById(R.id.payment_details);
        // The current card is prefilled only when a card name is known. The CVC is passed only if
        // one was entered in this session, because a stored card loads with a null CVC. The result
        // returns as 131.
        paymentDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PaymentMethodEditActivity.class);
                if (!TextUtils.isEmpty(cardName)) {
                    i.putExtra("CardName", cardName);
                    i.putExtra("CardNumber", cardNumber);
                    i.putExtra("ExpiryMonth", expiryMonth);
                    i.putExtra("ExpiryYear", expiryYear);
                    if (!TextUtils.isEmpty(cardCvc)) {
                        i.putExtra("CardCvc", cardCvc);
                    }
                }
                startActivityForResult(i, 131);
                trackEvent("Purchase - Tapped Payment Method", getAnalyticsProperties());
            }
        });
        paymentDetailsLabel = (TextView) view.findViewById(R.id.payment_details_label);
        paymentDetailsAction = (TextView) view.findViewById(R.id.payment_details_action);
        phoneInput = (EditText) view.findViewById(R.id.phone_number);
        notesInput = (EditText) view.findViewById(R.id.client_notes);

        extraProductLayout = view.findViewById(R.id.extra_product_layout);
        // This row is visible only in the slot path, so availability and service are set here. It
        // always opens the service's first extra, and an OK result (142) adds that extra to the
        // cart.
        extraProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProductDetailActivity.class);
                i.putExtra("ProductId", service.getExtras().get(0).getId());
                i.putExtra("service", service.getJson().toString());
                i.putExtra("Date", availability.getDisplayText(getActivity(), service.getZoneId()));
                startActivityForResult(i, 142);
            }
        });
        extraProductImage = (ImageView) view.findViewById(R.id.extra_product_main);
        extraProductLogo = (ImageView) view.findViewById(R.id.extra_product_logo);
        extraProductName = (TextView) view.findViewById(R.id.extra_product_name);
        extraProductPrice = (PriceView) view.findViewById(R.id.extra_product_price);

        buttonLayout = view.findViewById(R.id.button_layout);
        oxipayLayout = view.findViewById(R.id.oxipay_layout);
        oxipayLabel = (TextView) view.findViewById(R.id.oxipay_label);
        oxipayButton = (Button) view.findViewById(R.id.oxipay_button);
        // The phone number is required before leaving. The slot path sends the availability, any
        // voucher and only the first add-on, while the product path sends the booking id and the
        // single product. The result returns as 145.
        oxipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = phoneInput.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    showDialog(getString(R.string.whoops), "Please enter a phone number in case the salon needs to contact you.");
                    return;
                }

                String clientNotes = notesInput.getText().toString().trim();
                Intent i = new Intent(getActivity(), CheckoutOxipayActivity.class);
                i.putExtra("PhoneNumber", phoneNumber);
                i.putExtra("ClientNotes", clientNotes);

                if (availability != null) {
                    i.putExtra("AvailabilityId", availability.getId());
                    if (selectedPromo != null) {
                        i.putExtra("VoucherCode", selectedPromo.getVoucherCode());
                    }
                    if (extraProducts != null && !extraProducts.isEmpty()) {
                        JSONArray array = new JSONArray();
                        array.put(extraProducts.iterator().next().getId());
                        i.putExtra("ProductIds", array.toString());
                    }
                } else {
                    i.putExtra("BookingId", booking.getId());
                    JSONArray array = new JSONArray();
                    array.put(singleProduct.getId());
                    i.putExtra("ProductIds", array.toString());
                }

                i.putExtra("CartId", cartId);
                // The balance is requested only when the account is loaded, its balance is
                // positive and the switch is on. All three must hold.
                i.putExtra("UseBalance", account != null && account.getTotalBalance() > 0 && beldavexDollarsSwitch.isChecked());
                startActivityForResult(i, 145);
                trackEvent("Oxipay - Checkout", getAnalyticsProperties());
            }
        });

        purchaseButton = (Button) view.findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPurchase();
            }
        });

        return view;
    }

    /**
     * The network calls run off the main thread and write the account and promoCodes fields, which
     * onPostExecute later reads on the main thread.
     */
    class CheckoutLoadTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                account = ((BaseActivity) getActivity()).getApiClient().refreshProfile(true);
                // Promo codes are fetched only for slot checkouts. The inner null checks always
                // take the id branch, because availability is already known to be non-null here.
                if (availability != null) {
                    // Get any valid promo codes for this product for the user
                    promoCodes = ((BaseActivity) getActivity()).getApiClient().getPromotionCodes(0, availability == null ? 0 : availability.getId(), service == null ? 0 : service.getId(), true);
                }
                // A null list is replaced with an empty one so that later code can iterate it and
                // add to it without null checks.
                if (promoCodes == null) {
                    promoCodes = new ArrayList<>();
                }
                // A null profile counts as failure, so the screen never fills in without an
                // account.
                return account != null;
            } catch (ApiException e) {
                errorMessage = e.getMessage();
            } catch (Exception e) {
                // Every failure only keeps its message, and an empty message falls back to the
                // generic error text.
                errorMessage = e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have been detached while loading, and getString or getActivity
            // would then fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            try {
                if (success) {
                    // The banner appears only when AppUtils.loaded is set and the dismissal flag
                    // was never written. Its height is 26.9% of the screen width: a width of 1080
                    // gives (int) 290.52, which is 290.
                    if (AppUtils.loaded && !preferences.contains("DidHideQCardCheckoutPromo1")) {
                        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                        String url = "https://static.cdn.example/images/qcard/android/q_card_promo_checkout.png";
                        Picasso.with(getActivity())
                                .load(ThumbnailUrls.buildPlainUrl(url, displayMetrics.widthPixels, (int)(displayMetrics.widthPixels*0.269f)))
                                .into(promoImage);
                        promoLayout.setVisibility(View.VISIBLE);
                    }

                    // The balance row is refreshed before a promo is chosen here. refreshPromo
                    // below refreshes it again with the discount applied.
                    refreshBeldavexDollars();

                    // The first applicable code in list order is preselected. For codes [A not
                    // applicable, B, C] this picks B.
                    if (promoCodes != null && !promoCodes.isEmpty()) {
                        // pre-select first valid promo code
                        for (Voucher code : promoCodes) {
                            if (code.isApplicable()) {
                                selectedPromo = code;
                                break;
                            }
                        }
                    }

                    refreshPromo();
                    refreshTotal();

                    // The stored card is copied in and the CVC is cleared, which tells the rest of
                    // the screen to charge the stored card.
                    if (account.isExistingCard()) {
                        cardName = account.getCardName();
                        cardNumber = account.getCardNumber();
                        cardType = account.getCardType();
                        expiryMonth = account.getCardExpiryMonth();
                        expiryYear = account.getCardExpiryYear();
                        cardCvc = null;
                    }
                    refreshPaymentDetails();

                    fillPhoneNumber();

                    trackEvent("Purchase - Begin", getAnalyticsProperties());
                } else {
                    ((BaseActivity) getActivity()).showDialog(
                            getString(R.string.whoops),
                            TextUtils.isEmpty(errorMessage) ? getString(R.string.unexpected_error) : errorMessage);
                }
            } finally {
                // The overlay is hidden on both paths, even if one of the refresh calls throws.
                hideProgress();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The checks run in order (card, then terms, then phone), and the first failure shows a dialog
     * and stops.
     */
    private void submitPurchase() {
        trackEvent("Purchase - Continue", getAnalyticsProperties());

        BaseActivity activity = ((BaseActivity) getActivity());
        // The amount is captured once, so the payload built in the confirm callback uses the value
        // shown when Purchase was tapped.
        final double amount = amountToPay();
        // A card is needed only when something is left to pay. If the balance covers the whole
        // price, amount is 0 and the check passes without a card.
        if (!account.isExistingCard() && cardCvc == null && amount > 0) {
            activity.showDialog(getString(R.string.whoops), "Please enter your credit card details");
            return;
        }
        if (!termsSwitch.isChecked()) {
            activity.showDialog(getString(R.string.whoops), "You must accept the Bloom Terms and Conditions to continue.");
            return;
        }
        if (phoneInput.getText().length() == 0) {
            activity.showDialog(getString(R.string.whoops), "Please enter a phone number in case the salon needs to contact you.");
            return;
        }

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
        dialog.title("Confirm Purchase");
        StringBuilder descriptionBuilder = new StringBuilder();
        if (availability != null) {
            descriptionBuilder.append("You are about to purchase ").append(service.getHeadline()).append(" from ").append(service.getCompany().getName());
        } else if (singleProduct != null && booking != null) {
            descriptionBuilder.append("You are about to purchase ").append(singleProduct.getName()).append(" to pick-up from ").append(booking.getCompany().getName());
        }
        // The amount is cast to int, so 49.90 is shown as 49 in the confirm text.
        descriptionBuilder.append(" for ").append(String.format("%s%d", service.getCurrency().getSymbol(), ((int) amountToPay())));
        dialog.content(descriptionBuilder.toString());
        dialog.positiveText("Purchase").onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                try {
                    JSONObject data = new JSONObject();
                    // Card data is sent only for a non-zero amount. A stored card with no new CVC
                    // sends just existing_card, and otherwise the entered card fields are sent.
                    if (amount > 0) {
                        if (account.isExistingCard() && cardCvc == null) {
                            data.put("existing_card", true);
                        } else {
                            data.put("card_name", cardName);
                            data.put("card_number", cardNumber);
                            data.put("card_cvc", cardCvc);
                            data.put("card_expiry_month", expiryMonth);
                            data.put("card_expiry_year", expiryYear);
                        }
                    }
                    data.put("PaymentAmount", amount);
                    // The raw switch state is sent even when the balance is zero, unlike the
                    // UseBalance flag on the four-payment path.
                    data.put("use_balance", beldavexDollarsSwitch.isChecked());
                    if (selectedPromo != null) {
                        data.put("voucher_code", selectedPromo.getVoucherCode());
                    }
                    if (availability != null) {
                        data.put("Service", service.getJson());
                        data.put("Availability", availability.getJson());
                    } else if (singleProduct != null && booking != null) {
                        data.put("booking_id", booking.getId());
                        data.put("product_id", singleProduct.getId());
                    }
                    // In the slot path this is the only product_id set, and only one add-on from
                    // the set is included.
                    if (extraProducts != null && !extraProducts.isEmpty()) {
                        data.put("product_id", extraProducts.iterator().next().getId());
                    }
                    String phone = phoneInput.getText().toString().trim();
                    // The phone number is sent only when it differs from the profile, so an
                    // unchanged number is left out of the payload.
                    if (account.getPhoneNumber() == null || !account.getPhoneNumber().equals(phone)) {
                        data.put("phone_number", phone);
                    }
                    String notes = notesInput.getText().toString().trim();
                    if (notes.length() != 0) {
                        data.put("notes", notes);
                    }

                    // The whole payload travels as a JSON string extra, and the outcome returns
                    // under request code 107.
                    Intent i = new Intent(getActivity(), PurchaseProgressActivity.class);
                    i.putExtra("Data", data.toString());

                    if (availability != null && availability.isExternal()) {
                        i.putExtra("IsExternal", true);
                    }

                    startActivityForResult(i, 107);

                    trackEvent("Purchase - Confirm", getAnalyticsProperties());
                } catch (Exception e) {
                    // A failure while building the payload is only logged, and no purchase screen
                    // is started.
                    AppUtils.logException(CheckoutFragment.this.getActivity(), e);
                }
            }
        });
        dialog.negativeText("Cancel");
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views exist. The cart is drawn from the arguments alone,
        // before the account has loaded.
        refreshCart();

        if (availability != null) {
            // The add-on suggestion is offered only for slot checkouts, and the product path hides
            // it.
            showExtraProduct(service);
        } else {
            extraProductLayout.setVisibility(View.GONE);
        }

        loadTask = new CheckoutLoadTask();
        loadTask.execute();
    }

    /**
     * The cart is rebuilt from scratch on every call, so it can be re-run safely after each add or
     * remove.
     */
    private void refreshCart() {
        cartLayout.removeAllViews();
        CheckoutServiceView serviceView = null;
        if (availability != null) {
            Stylist employee = null;
            // An employee id of 0 means no specific stylist. A lookup that finds nothing also
            // leaves the name null.
            if (availability.getEmployee() != null && availability.getEmployee().getId() != 0) {
                employee = service.getEmployees().get(availability.getEmployee().getId());
            }
            serviceView = new CheckoutServiceView(
                    getActivity(),
                    service, availability,
                    employee == null ? null : employee.getFullName(),
                    availability.getDisplayText(getActivity(), service.getZoneId()));
        } else if (singleProduct != null && booking != null) {
            BookingProductView productView = new BookingProductView(getActivity(), singleProduct, booking);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cartLayout.addView(productView, params);
        }
        if (serviceView != null) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cartLayout.addView(serviceView, params);
        }
        // Each add-on gets its own row. Tapping a row removes that add-on, rebuilds the cart,
        // offers the suggestion again and recomputes the total.
        if (extraProducts != null && !extraProducts.isEmpty()) {
            for (Extra product : extraProducts) {
                // service is copied into a final local so that the anonymous listener can use it.
                final Service finalService = service;
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                CheckoutProductView productView = new CheckoutProductView(getActivity(), product,
                        finalService.getCompany().getId(), finalService.getCurrency(),
                        new CheckoutProductView.OnProductClickListener() {
                    @Override
                    public void onProductClick(Extra product) {
                        extraProducts.remove(product);
                        refreshCart();
                        showExtraProduct(finalService);
                        refreshTotal();
                    }
                });
                cartLayout.addView(productView, params);
            }
        }
    }

    private void showExtraProduct(Service service) {
        // show the service's first extra product unless it is already in the cart
        extraProductLayout.setVisibility(View.GONE);
        // The row is hidden first, so any early return leaves it hidden. The main image is
        // requested as a 64dp square and the logo as 64 by 24dp, both at quality 100.
        if (service.hasExtras()) {
            Extra product = service.getExtras().get(0);
            // Membership is checked with the product's equals against the HashSet contents.
            if (extraProducts != null && extraProducts.contains(product)) {
                return;
            }

            String imageUrl = product.getMainImage();
            if (!TextUtils.isEmpty(imageUrl)) {
                int size = getResources().getDimensionPixelSize(R.dimen.dp64);
                Picasso.with(getActivity())
                        .load(ThumbnailUrls.buildUrlWithQuality(imageUrl, size, size, 100))
                        .into(extraProductImage);
            }

            String logoUrl = product.getLogo();
            if (!TextUtils.isEmpty(logoUrl)) {
                int height = getResources().getDimensionPixelSize(R.dimen.dp24);
                int width = getResources().getDimensionPixelSize(R.dimen.dp64);
                Picasso.with(getActivity())
                        .load(ThumbnailUrls.buildUrlWithQuality(logoUrl, width, height, 100))
                        .into(extraProductLogo);
            }

            extraProductName.setText(product.getName());
            extraProductPrice.showPriceForVariant(product, service.getCompany().getId(), service.getCurrency());
            extraProductLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the four-payment flow. It counts as a success only when it returns a non-zero
        // BookingId. An OK result with id 0 just finishes the activity.
        if (requestCode == 145) {
            if (resultCode == Activity.RESULT_OK) {
                int bookingId = data.getIntExtra("BookingId", 0);
                if (bookingId != 0) {
                    Properties properties = new Properties();
                    properties.putAll(getAnalyticsProperties());
                    properties.put("oxipay", true);
                    properties.put("beldavex_dollars", beldavexDollarsAmount());
                    properties.put("promo_code", selectedPromo == null ? "" : selectedPromo.getVoucherCode());
                    properties.put("promo_discount", promoDiscountAmount());
                    trackEvent("Purchase - Success", properties);

                    // For slot checkouts an order event is tracked, and then the app navigates
                    // home to show the booking, returning before finish. Product checkouts instead
                    // hand the result back to the caller.
                    if (availability != null) {
                        // track purchase
                        try {
                            Properties orderProperties = new Properties();
                            orderProperties.putValue("checkout_id", "" + cartId);
                            orderProperties.putValue("order_id", "" + cartId);
                            orderProperties.putValue("affiliation", "");
                            // total and revenue both use the undiscounted slot price, and the
                            // discounts are reported separately under discount.
                            orderProperties.putValue("total", listPrice());
                            orderProperties.putValue("revenue", listPrice());
                            orderProperties.putValue("shipping", 0.0);
                            orderProperties.putValue("tax", 0.0);
                            orderProperties.putValue("discount", discountAmount());
                            orderProperties.putValue("coupon", selectedPromo != null ? selectedPromo.getVoucherCode() : "");
                            orderProperties.putValue("currency", service.getCurrency());

                            Properties productProperties = new Properties();
                            productProperties.putValue("product_id", "" + availability.getId());
                            productProperties.putValue("sku", "" + service.getId());
                            productProperties.putValue("name", service.getHeadline());
                            productProperties.putValue("price", availability.getPrice());
                            productProperties.put("quantity", 1);
                            productProperties.putValue("category", CachedApi.getCategory(service.getCategoryId()).getName());
                            productProperties.putValue("brand", service.getCompany().getName());
                            productProperties.putValue("variant", availability.getStartDateTime(service.getCompany().getZoneId()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                            productProperties.putValue("position", 0);
                            orderProperties.putValue("products", Arrays.asList(productProperties));

                            trackEvent("Order Completed", orderProperties);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.putExtra("BookingId", bookingId);
                        intent.putExtra("IsViewBooking", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return;
                    }
                    getActivity().setResult(resultCode, data);
                }
                getActivity().finish();
            } else if (resultCode == 7) {
                getActivity().setResult(7);
                getActivity().finish();
                Properties properties = new Properties();
                properties.putAll(getAnalyticsProperties());
                properties.put("oxipay", true);
                trackEvent("Purchase - Unavailable", properties);
            } else {
                // Any other result code is tracked as a cancel, and the user stays on checkout.
                trackEvent("Oxipay - Cancel", getAnalyticsProperties());
            }
        } else if (requestCode == 142) {
            // The add-on accepted on the product screen is always the service's first extra,
            // matching what showExtraProduct offers.
            if (resultCode == Activity.RESULT_OK) {
                Service currentService = service;
                Extra product = currentService.getExtras().get(0);
                if (extraProducts == null) {
                    extraProducts = new HashSet<>();
                }
                extraProducts.add(product);

                refreshCart();
                // Called after the add so that showExtraProduct sees the product in the set and
                // hides the suggestion.
                showExtraProduct(currentService);
                refreshTotal();
            }
        } else if (requestCode == 107) {
            // Result of the card purchase screen. Success tracking mirrors the four-payment branch
            // but is tagged oxipay false.
            if (resultCode == Activity.RESULT_OK) {
                Properties properties = new Properties();
                properties.putAll(getAnalyticsProperties());
                properties.put("oxipay", false);
                properties.put("beldavex_dollars", beldavexDollarsAmount());
                properties.put("promo_code", selectedPromo == null ? "" : selectedPromo.getVoucherCode());
                properties.put("promo_discount", promoDiscountAmount());
                trackEvent("Purchase - Success", properties);

                if (availability != null) {
                    // track purchase
                    try {
                        Properties orderProperties = new Properties();
                        orderProperties.putValue("checkout_id", "" + cartId);
                        orderProperties.putValue("order_id", "" + cartId);
                        orderProperties.putValue("affiliation", "");
                        orderProperties.putValue("total", listPrice());
                        orderProperties.putValue("revenue", listPrice());
                        orderProperties.putValue("shipping", 0.0);
                        orderProperties.putValue("tax", 0.0);
                        orderProperties.putValue("discount", discountAmount());
                        orderProperties.putValue("coupon", selectedPromo != null ? selectedPromo.getVoucherCode() : "");
                        orderProperties.putValue("currency", service.getCurrency());

                        Properties productProperties = new Properties();
                        productProperties.putValue("product_id", "" + availability.getId());
                        productProperties.putValue("sku", "" + service.getId());
                        productProperties.putValue("name", service.getHeadline());
                        productProperties.putValue("price", availability.getPrice());
                        productProperties.put("quantity", 1);
                        productProperties.putValue("category", CachedApi.getCategory(service.getCategoryId()).getName());
                        productProperties.putValue("brand", service.getCompany().getName());
                        productProperties.putValue("variant", availability.getStartDateTime(service.getCompany().getZoneId()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                        productProperties.putValue("position", 0);
                        orderProperties.putValue("products", Arrays.asList(productProperties));

                        trackEvent("Order Completed", orderProperties);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Without result data the app just returns home. With data, the booking id is read
                // under "booking_id", which is a different key from the four-payment result.
                if (data == null) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    int bookingId = data.getIntExtra("booking_id", 0);
                    // A zero booking id skips both the navigation and setResult and only finishes
                    // the activity.
                    if (bookingId != 0) {
                        if (availability != null) {
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra("BookingId", bookingId);
                            intent.putExtra("IsViewBooking", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            return;
                        }
                        getActivity().setResult(resultCode, data);
                    }
                    getActivity().finish();
                }
            } else if (resultCode == 7) {
                getActivity().setResult(7);
                getActivity().finish();
                Properties properties = new Properties();
                properties.putAll(getAnalyticsProperties());
                properties.put("oxipay", false);
                trackEvent("Purchase - Unavailable", properties);
            } else {
                // The failure message comes from the "Data" extra when present, and otherwise it
                // is recorded as unknown error.
                Properties properties = new Properties();
                properties.putAll(getAnalyticsProperties());
                properties.put("message", data == null || !data.hasExtra("Data") ? "unknown error" : data.getStringExtra("Data"));
                properties.put("oxipay", false);
                trackEvent("Purchase - Failed", properties);
            }
        } else if (requestCode == 130) {
            // The chosen code replaces the selection before the duplicate check. Codes are
            // compared by id, and only an unknown one is appended and tracked as entered.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject json = new JSONObject(data.getStringExtra("Data"));
                    selectedPromo = new Voucher(json);
                    boolean existingPromo = false;
                    for (Voucher code : promoCodes) {
                        if (code.getId() == selectedPromo.getId()) {
                            existingPromo = true;
                            break;
                        }
                    }
                    if (!existingPromo) {
                        promoCodes.add(selectedPromo);
                        Properties properties = new Properties();
                        properties.putAll(getAnalyticsProperties());
                        properties.putValue("promo_code", selectedPromo.getVoucherCode());
                        trackEvent("Purchase - Enter Promo Code", properties);
                    } else {
                        Properties properties = new Properties();
                        properties.putAll(getAnalyticsProperties());
                        properties.putValue("promo_code", selectedPromo.getVoucherCode());
                        trackEvent("Purchase - Select Promo Code", properties);
                    }
                    // refreshPromo also refreshes the balance row and the total, so no separate
                    // calls are needed.
                    refreshPromo();
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 131) {
            // Whether this counts as an add or an edit depends on whether a card number existed
            // before the result is applied.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (TextUtils.isEmpty(cardNumber)) {
                        trackEvent("Purchase - Add Payment Method", getAnalyticsProperties());
                    } else {
                        trackEvent("Purchase - Edit Payment Method", getAnalyticsProperties());
                    }

                    cardName = data.getStringExtra("CardName");
                    cardNumber = data.getStringExtra("CardNumber");
                    expiryMonth = data.getStringExtra("ExpiryMonth");
                    expiryYear = data.getStringExtra("ExpiryYear");
                    cardType = data.getStringExtra("CardType");
                    // The CVC is replaced only when the result carries one, so otherwise the
                    // previous value is kept.
                    if (data.hasExtra("CardCvc")) {
                        cardCvc = data.getStringExtra("CardCvc");
                    }

                    refreshPaymentDetails();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns how much of the balance is used: the lesser of the balance and the subtotal minus
     * the promo. With a subtotal of 100, a promo of 30 and a balance of 50 it returns 50; with a
     * balance of 90 it returns 70.
     */
    private double beldavexDollarsAmount() {
        if (account.getTotalBalance() > 0 && beldavexDollarsSwitch.isChecked()) {
            final double amount = subtotal() - promoDiscountAmount();
            return account.getTotalBalance() > amount ? amount : account.getTotalBalance();
        } else {
            return 0;
        }
    }

    /**
     * The promo discount is capped at the subtotal: a 120 voucher on a 100 subtotal counts as 100.
     */
    private double promoDiscountAmount() {
        if (selectedPromo != null) {
            final double subtotal = subtotal();
            return selectedPromo.getDiscountDollars() > subtotal ? subtotal : selectedPromo.getDiscountDollars();
        } else {
            return 0;
        }
    }

    /**
     * Shows either the selected code with its discount or a count of applicable codes, then
     * refreshes the balance row and the total, which both depend on the promo.
     */
    private void refreshPromo() {
        if (availability == null) {
            // promo codes only apply to availability checkouts
            return;
        }

        final Service service = this.service;
        if (selectedPromo != null) {
            promoSelect.setText(R.string.select);
            promoRemoveButton.setVisibility(View.VISIBLE);
            promoDescription.setVisibility(View.VISIBLE);
            promoDescription.setText(selectedPromo.getName());
            promoDiscount.setVisibility(View.VISIBLE);
            // The discount is cast to int for display, so 12.50 is shown as 12.
            promoDiscount.setText(getString(R.string.promo_discount, ((int) selectedPromo.getDiscountDollars())));
        } else {
            promoRemoveButton.setVisibility(View.GONE);
            promoDiscount.setVisibility(View.GONE);

            // With no codes loaded the row just offers to add one, and the description is hidden.
            int promoCount = promoCodes == null ? 0 : promoCodes.size();
            if (promoCount == 0) {
                // hide the description when no promo codes are loaded
                promoDescription.setVisibility(View.GONE);
                promoSelect.setText(R.string.add);

            } else {
                int validCount = 0;
                for (Voucher code : promoCodes) {
                    if (code.isApplicable()) {
                        validCount++;
                    }
                }

                promoDescription.setVisibility(View.VISIBLE);
                // The count is pluralised by hand: 1 gives an empty suffix and any other count
                // gives "s".
                promoDescription.setText(String.format(getString(R.string.applicable_codes), validCount, validCount == 1 ? "" : "s"));
                promoSelect.setText(R.string.select);
            }
        }

        refreshBeldavexDollars();
        refreshTotal();
    }

    private void refreshBeldavexDollars() {
        // The balance row is hidden only when the balance is exactly 0.
        if (account.getTotalBalance() == 0) {
            if (beldavexDollarsLayout != null) {
                beldavexDollarsLayout.setVisibility(View.GONE);
            }
        } else if (beldavexDollarsLayout != null) {
            beldavexDollarsLayout.setVisibility(View.VISIBLE);
            final double amount = amountAfterPromo();
            // Shows the lesser of the balance and the amount after the promo, truncated: a balance
            // of 35.50 against 20 shows 20, and 12.80 against 40 shows 12.
            final int availableBalance = account.getTotalBalance() < amount ? (int)account.getTotalBalance() : (int)amount;
            beldavexDollarsLabel.setText(getString(R.string.use_beldavex_dollars, availableBalance));
        }
    }

    /**
     * The four-payment option is shown only for NZD totals of 20 or more, and it shows a quarter
     * of the total: 60 gives 15. The button area is made taller to fit it.
     */
    private void refreshTotal() {
        final double amount = amountToPay();
        purchaseButton.setText(getString(R.string.complete_purchase, service.getCurrency().getSymbol(), amount));
        if (amount >= 20.0d && service.getCurrency().getCode().equals("NZD")) {
            // min $20 NZD
            ((LinearLayout.LayoutParams)buttonLayout.getLayoutParams()).height = getResources().getDimensionPixelSize(R.dimen.dp144);
            oxipayLayout.setVisibility(View.VISIBLE);
            oxipayLabel.setText(String.format(getString(R.string.or_4_payments_of), service.getCurrency().getSymbol(), amount / 4));
        } else {
            ((LinearLayout.LayoutParams)buttonLayout.getLayoutParams()).height = getResources().getDimensionPixelSize(R.dimen.dp72);
            oxipayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The VIP price is subtracted from the list price as a discount and floored at 0: a price of
     * 100 with a VIP price of 20 gives 80, and a VIP price of 150 gives 0. Add-ons are then added
     * at their member-aware final price.
     */
    private double subtotal() {
        if (availability != null) {
            double price = availability.getPrice();
            final Service service = this.service;
            if (account.isMember() && availability.getVipPrice() > 0) {
                if (availability.getVipPrice() < price) {
                    price -= availability.getVipPrice();
                } else {
                    price = 0;
                }
            }
            if (extraProducts != null && !extraProducts.isEmpty()) {
                for (Extra product : extraProducts) {
                    price += product.getFinalPrice(service.getCompany().getId(), service.getCurrencyId(), account.isMember());
                }
            }
            return price;
        }
        // In the product path the price is the single product's final price in the booked
        // service's currency. If neither path applies, the price is 0.
        if (singleProduct != null && booking != null) {
            return singleProduct.getFinalPrice(booking.getCompany().getId(), booking.getService().getCurrencyId(), account.isMember());
        }
        return 0.0d;
    }

    /**
     * The slot's undiscounted price, and 0 in the product path. It feeds the gross price and order
     * totals used in tracking.
     */
    private double listPrice() {
        return availability == null ? 0 : availability.getPrice();
    }
    /**
     * The VIP and promo discounts are summed and capped at the list price: a list price of 100
     * with 20 VIP and 90 promo reports 100.
     */
    private double discountAmount() {
        final double listPrice = listPrice();
        final double discount = vipDiscount() + promoDiscountAmount();
        return discount > listPrice ? listPrice : discount;
    }

    private double vipDiscount() {
        final double listPrice = availability == null ? 0 : availability.getPrice();
        final Service service = this.service;
        // Unlike subtotal, this tolerates a null account and also requires hasVipPrice, returning
        // 0 otherwise. The VIP price is capped at the list price.
        if (availability != null && account != null && account.isMember() && availability.hasVipPrice() && availability.getVipPrice() > 0) {
            return availability.getVipPrice() > listPrice ? listPrice : availability.getVipPrice();
        }
        return 0;
    }

    /**
     * Subtracts the promo without going below zero: a 30 voucher on 100 leaves 70, and a 30
     * voucher on 25 leaves 0.
     */
    private double amountAfterPromo() {
        double amount = subtotal();
        if (selectedPromo != null) {
            amount = selectedPromo.getDiscountDollars() < amount ? amount - selectedPromo.getDiscountDollars() : 0;
        }

        return amount;
    }

    /**
     * With the switch on and a positive balance, the balance covers as much as it can and the rest
     * is what must be paid: 70 with a balance of 50 leaves 20, and with a balance of 80 it leaves
     * 0.
     */
    private double amountToPay() {
        final double amount = amountAfterPromo();
        if (account.getTotalBalance() > 0 && beldavexDollarsSwitch.isChecked()) {
            final double fromBeldavexDollars = account.getTotalBalance() < amount ? amount - account.getTotalBalance() : 0;
            return fromBeldavexDollars;
        }
        return amount;
    }

    /**
     * The field is overwritten only when the profile has a phone number, and otherwise the user's
     * input is left alone.
     */
    private void fillPhoneNumber() {
        if (!TextUtils.isEmpty(account.getPhoneNumber())) {
            phoneInput.setText(account.getPhoneNumber());
        }
    }

    private void refreshPaymentDetails() {
        // An empty number shows the add-card prompt. Otherwise the last four characters are shown
        // with any '.' turned into '*', and this needs cardType to be set and the number to have
        // at least four characters.
        if (TextUtils.isEmpty(cardNumber)) {
            paymentDetailsLabel.setText(R.string.payment_details_u);
            paymentDetailsAction.setText(R.string.add_card);
        } else {
            paymentDetailsLabel.setText(String.format("Pay using %s %s", cardType.toUpperCase(), cardNumber.substring(cardNumber.length() - 4).replace('.', '*')));
            paymentDetailsAction.setText(R.string.edit_card);
        }
    }

    @Override
    protected String getScreenName() {
        return "Checkout";
    }

    /**
     * Built once and cached in the inherited analyticsProperties, so gross_price and vip_discount
     * reflect the state at the first call. If the account has not loaded by then, vip_discount is
     * stored as 0.
     */
    @Override
    protected Properties getAnalyticsProperties() {
        if (analyticsProperties == null) {
            analyticsProperties = new Properties();
            analyticsProperties.putValue("product_type", "instant_book");
            if (availability != null) {
                analyticsProperties.putAll(availability.getProperties());
            }
            analyticsProperties.putValue("gross_price", listPrice());
            analyticsProperties.putValue("vip_discount", vipDiscount());
        }
        return analyticsProperties;
    }
}
