/*
 * Runs an Oxipay checkout inside a WebView and reports the outcome to the host activity as its
 * result. On a fresh start CheckoutSubmitTask sends the booking fields to the API, and the
 * reference it gets back, or one from OxipayAvailableEvent, drives OxipayPageTask, which fetches
 * the payment HTML and loads it into the WebView. Bus events received while the fragment is
 * resumed update the progress caption and bar, switch to the unavailable layout, or finish with
 * the new booking id. CheckoutWebViewClient finishes with RESULT_CANCELED on the cancel URL. The
 * reference is saved in the instance state, so a recreated fragment reloads the same page instead
 * of submitting again.
 */
package com.beldavex.mobile.checkout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.github.pwittchen.networkevents.library.BusWrapper;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OxipayCheckoutFragment extends BaseFragment {
    private BusWrapper eventBus;

    private WebView webView;

    /**
     * Booking inputs read from the arguments in onCreate and sent by CheckoutSubmitTask; an
     * availabilityId of 0 means the existing bookingId is paid instead.
     */
    private int availabilityId;
    private int bookingId;
    private String cartId;
    private String voucherCode;
    private boolean useBalance;
    private JSONArray productIds;
    private String phoneNumber;
    private String clientNotes;

    private View progressLayout;
    private View progressBarLayout;
    private View progressBar;
    private View progressBarValue;
    private TextView progressBarCaption;
    private View unavailableLayout;
    private Button unavailableFinish;

    /**
     * Oxipay transaction reference, set from the submit response, the availability event or the
     * saved state, and sent to fetch the payment page.
     */
    private String xReference;

    /**
     * Optional strings go into the bundle only when non-empty, and productIds is stored as its
     * JSON text because Bundle has no JSONArray type.
     */
    public static Fragment newInstance(int availabilityId, int bookingId, String cartId, String voucherCode, boolean useBalance, JSONArray productIds, String phoneNumber, String clientNotes) {
        Fragment fragment = new OxipayCheckoutFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("AvailabilityId", availabilityId);
        bundle.putInt("BookingId", bookingId);
        bundle.putString("CartId", cartId);
        bundle.putBoolean("UseBalance", useBalance);

        if (!TextUtils.isEmpty(voucherCode)) {
            bundle.putString("VoucherCode", voucherCode);
        }

        if (productIds != null) {
            bundle.putString("ProductIds", productIds.toString());
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            bundle.putString("PhoneNumber", phoneNumber);
        }

        if (!TextUtils.isEmpty(clientNotes)) {
            bundle.putString("ClientNotes", clientNotes);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must not be null here, which holds when the fragment is made through
        // newInstance.
        availabilityId = bundle.getInt("AvailabilityId");
        bookingId = bundle.getInt("BookingId");
        cartId = bundle.getString("CartId");
        useBalance = bundle.getBoolean("UseBalance");

        if (bundle.containsKey("VoucherCode")) {
            voucherCode = bundle.getString("VoucherCode");
        }

        // A malformed product list is dropped and leaves productIds null, so no product is sent.
        if (bundle.containsKey("ProductIds")) {
            try {
                productIds = new JSONArray(bundle.getString("ProductIds"));
            }

            catch (JSONException e) {
            }
        }

        phoneNumber = bundle.getString("PhoneNumber");
        clientNotes = bundle.getString("ClientNotes");
    }

    /**
     * Returns false when the WebView has no earlier page, leaving the back press to the caller.
     */
    public boolean goBackInWebView() {
        // Try and go back a page.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    public WebView getWebView() {
        return this.webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_oxipay, container, false);

        progressView = view.findViewById(R.id.loading_overlay);
        progressLayout = view.findViewById(R.id.progress_layout);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBarValue = view.findViewById(R.id.progress_bar_value);
        progressBarCaption = (TextView)view.findViewById(R.id.progress_bar_caption);
        unavailableLayout = view.findViewById(R.id.unavailable_layout);
        unavailableFinish = (Button)view.findViewById(R.id.unavailable_finish);
        unavailableFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the host activity with result code 7 and no data.
                getActivity().setResult(7);
                getActivity().finish();
            }
        });

        webView = (WebView)view.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        // A fixed desktop browser user agent is sent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");

        CookieManager.getInstance().setAcceptCookie(true);
        // onResume and onPause sync through it, and it must exist first.
        CookieSyncManager.createInstance(getActivity());

        // Watch for the Oxipay completion and cancellation URLs.
        webView.setWebViewClient(new CheckoutWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                //Simple log
                Log.d("WebView", cmsg.message());
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bus wrapper is made here, before onResume registers through it.
        eventBus = createSubscriber(EventBus.getDefault());

        hideProgress();

        // The submit starts only on a fresh start; when the fragment is recreated, the payment
        // page for the saved reference is fetched again instead.
        if (savedInstanceState == null) {
            new CheckoutSubmitTask().execute();
        }

        else if (savedInstanceState.getString("XReference") != null) {
            // A recreated fragment reuses its saved reference. When the saved reference is null,
            // neither task runs.
            xReference = savedInstanceState.getString("XReference");

            new OxipayPageTask().execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null when no reference has arrived yet; onActivityCreated then starts nothing
        // when the fragment is recreated.
        outState.putString("XReference", xReference);
    }

    /**
     * Wraps the bus instance in BusWrapper so the rest of the fragment calls register,
     * unregister and post rather than the bus directly.
     */
    private BusWrapper createSubscriber(final EventBus eventBus) {
        return new BusWrapper() {
            @Override
            public void register(Object event) {
                eventBus.register(event);
            }

            @Override
            public void unregister(Object event) {
                eventBus.unregister(event);
            }

            @Override
            public void post(Object event) {
                eventBus.post(event);
            }
        };
    }

    /**
     * Events are delivered only between onResume and onPause, and cookie syncing covers the same
     * span.
     */
    public void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();

        eventBus.register(this);
    }

    public void onPause() {
        // Unregisters first, so no event reaches the fragment while it pauses.
        eventBus.unregister(this);

        CookieSyncManager.getInstance().sync();

        super.onPause();
    }

    /**
     * Each handler posts its UI changes with runOnUiThread because the bus may call it on the
     * posting thread; the fragment must still be attached to an activity when the event arrives.
     */
    public void onEvent(ConfirmingBookingEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarCaption.setText(R.string.confirming_your_booking);
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onEvent(ProgressEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: current 2 of 4 steps gives 0.5, half the usable bar width.
                updateProgress((float)event.getCurrent() / (float)event.getSteps());
            }
        });
    }

    public void onEvent(OxipayAvailableEvent event) {
        // A missing "available" key counts as false and shows the unavailable layout.
        if (event.getJson().optBoolean("available")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread before execute, so the task's background call sends
                    // this reference.
                    xReference = event.getJson().optString("oxipay");

                    new OxipayPageTask().execute();
                }
            });
        }

        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Alpha starts at 0 so the layout fades in from invisible while the progress
                    // layout fades out.
                    unavailableLayout.setAlpha(0);
                    unavailableLayout.setVisibility(View.VISIBLE);

                    AnimatorSet animatorSet = new AnimatorSet();
                    // The two fades use 200 ms and 600 ms glides, but setDuration(600) then gives
                    // every child animator a duration of 600 ms.
                    animatorSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 200,
                            ObjectAnimator.ofFloat(progressLayout, "alpha", 0)),
                            Glider.glide(Skill.ExpoEaseInOut, 600,
                                    ObjectAnimator.ofFloat(unavailableLayout, "alpha", 1)));
                    animatorSet.setDuration(600);
                    animatorSet.start();
                }
            });
        }
    }

    public void onEvent(CheckoutPayload payload) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any CheckoutPayload switches the caption to processing the payment and shows the
                // step bar.
                progressBarCaption.setText(R.string.processing_payment);
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onEvent(CheckoutProgress progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress((float)progress.getCurrent() / (float)progress.getSteps());
            }
        });
    }

    public void onEvent(CheckoutResponse response) {
        // optInt gives 0 when booking_id is missing, and 0 means no booking, so the screen stays
        // open.
        int newBookingId = response.getJson().optInt("booking_id");

        if (newBookingId != 0) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("BookingId", newBookingId);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    private void updateProgress(float value) {
        ViewGroup.LayoutParams layoutParams = progressBarValue.getLayoutParams();
        // The width is the bar width minus an 8dp inset, scaled by value. Example: a 308 px bar
        // and an 8 px inset at 0.5 give (308 - 8) × 0.5 = 150 px. Before layout the bar width is
        // 0.
        layoutParams.width = (int) ((progressBar.getWidth() - getResources().getDimensionPixelSize(R.dimen.dp8)) * value);
        progressBarValue.setLayoutParams(layoutParams);
    }

    @Override
    protected String getScreenName() {
        return "OxipayCheckout";
    }

    @SuppressLint("StaticFieldLeak")
    class CheckoutSubmitTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;
        private JSONObject response;

        protected void onPreExecute() {
            showProgress();
        }

        protected Boolean doInBackground(Void... params) {
            return submitCheckout(params);
        }

        protected void onPostExecute(Boolean result) {
            onCheckoutSubmitted(result);
        }

        protected Boolean submitCheckout(Void... params) {
            try {
                Map<String, String> fields = new HashMap<>();

                // A non-zero availabilityId sends an availability booking; otherwise the existing
                // bookingId is sent.
                if (availabilityId != 0) {
                    fields.put("appointment_availability_id", "" + availabilityId);

                } else {
                    fields.put("booking_id", "" + bookingId);
                }

                fields.put("cart_id", cartId);

                if (useBalance) {
                    fields.put("use_balance", "1");
                }

                if (voucherCode != null) {
                    fields.put("voucher_code", voucherCode);
                }

                if (productIds != null) {
                    // Only the first product id is sent; an empty array throws JSONException,
                    // which fails the submit with that message.
                    fields.put("product_id[0]", "" + productIds.getInt(0));
                }

                if (!TextUtils.isEmpty(phoneNumber)) {
                    fields.put("phone_number", phoneNumber);
                }

                if (!TextUtils.isEmpty(clientNotes)) {
                    fields.put("notes", clientNotes);
                }

                // The response is kept for onCheckoutSubmitted, which reads x_reference from it.
                response = getBeldavexActivity().getApiClient().startOxipay(fields);
                return true;
            }

            catch (JSONException e) {
                errorMessage = e.getMessage();
            }

            catch (ApiException e) {
                errorMessage = e.getMessage();
            }

            return false;
        }

        protected void onCheckoutSubmitted(Boolean success) {
            // Nothing is shown when the fragment is detached. With a non-zero availabilityId the
            // page is not fetched here; the reference comes later from OxipayAvailableEvent.
            if (isAdded() && !success) {
                showDialog(getString(R.string.whoops), errorMessage);
            }

            else if (isAdded() && availabilityId == 0) {
                xReference = response.optString("x_reference");

                new OxipayPageTask().execute();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class OxipayPageTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage;
        private JSONObject response;

        /**
         * Hides the step bar and shows the loading caption while the page is fetched.
         */
        protected void onPreExecute() {
            showProgress();

            progressBarCaption.setText(R.string.loading_oxipay);
            progressBarLayout.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(Void... params) {
            return fetchOxipayPage(params);
        }

        protected void onPostExecute(Boolean result) {
            onPageFetched(result);
        }

        protected Boolean fetchOxipayPage(Void... params) {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("x_reference", xReference);

                response = getBeldavexActivity().getApiClient().confirmOxipay(fields);
                return true;
            }

            catch (Exception e) {
                // This task catches every exception, unlike the submit task, and shows its message
                // after the fetch.
                errorMessage = e.getMessage();
            }

            return false;
        }

        protected void onPageFetched(Boolean success) {
            if (isAdded()) {
                if (success) {
                    // The page comes from the "html" string with a null base URL, so the loaded
                    // document's base is about:blank.
                    getWebView().loadDataWithBaseURL(null, response.optString("html"), "text/html", "utf-8", null);
                }

                else {
                    showDialog(getString(R.string.whoops), errorMessage);
                }
            }
        }
    }

    private class CheckoutWebViewClient extends WebViewClient {
        /**
         * Both URLs are matched as substrings anywhere in the URL. The complete URL is blocked
         * without finishing, which leaves completion to the CheckoutResponse event.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("/cart/oxipay/complete")) {
                return true;
            }

            else if (url.contains("/cart/oxipay/cancel")) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();

                return true;
            }

            return false;
        }

        /**
         * Runs for every finished page, so the progress overlay is hidden after each load, and the
         * cookies are flushed first.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            CookieSyncManager.getInstance().sync();

            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
