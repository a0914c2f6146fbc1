/*
 * Runs a purchase in the background and animates its progress, then shows a completion view, an
 * unavailable warning or an error dialog, and passes the outcome back to the caller through
 * setResult. onCreate parses the Data extra and starts PurchaseTask. The task either books an
 * appointment, when Data holds Availability, or buys a product for an existing booking, when it
 * holds booking_id and product_id. Progress arrives through the two onEvent methods, which post
 * their work to the UI thread. The background task writes bookingId and booking, and
 * onPurchaseResult and the finish button read them.
 */
package com.beldavex.mobile.checkout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.weave.WeaveFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProgressActivity extends BaseActivity {

    private JSONObject data;
    private boolean isExternal;
    /**
     * Set to 1 while the caption reads confirming booking for an external purchase; the first
     * CheckoutProgress event switches the caption and sets it back to 0.
     */
    private int state;
    /**
     * Filled by either purchase path; 0 means no booking id came back, and onPurchaseResult treats
     * that as not completed.
     */
    private long bookingId;
    /**
     * Full booking response from the appointment path only; it stays null on the product path.
     */
    private JSONObject booking;

    private View parentView;
    private View progressBarLayout;
    private View progressBar;
    private View progressBarValue;
    private ImageView processingImage;
    private ImageView completedImage;
    private TextView captionView;
    private TextView messageView;
    private Button finishButton;

    /**
     * Created with the activity on the UI thread, so the delayed reveal animations it runs after
     * 100 ms execute on that thread.
     */
    private Handler handler3 = new Handler();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_purchase_progress);

        parentView = findViewById(R.id.parent);

        processingImage = (ImageView) findViewById(R.id.payment_processing_image);
        completedImage = (ImageView) findViewById(R.id.payment_completed_image);
        completedImage.setVisibility(View.GONE);
        progressBarLayout = findViewById(R.id.progress_bar_layout);
        progressBar = findViewById(R.id.progress_bar);
        progressBarValue = findViewById(R.id.progress_bar_value);
        captionView = (TextView) findViewById(R.id.payment_caption);
        messageView = (TextView) findViewById(R.id.payment_message);
        finishButton = (Button) findViewById(R.id.payment_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller receives the id as an int extra named booking_id.
                intent.putExtra("booking_id", (int) bookingId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        try {
            Intent intent = getIntent();
            isExternal = intent.getBooleanExtra("IsExternal", false);
            if (isExternal) {
                captionView.setText(R.string.confirming_booking);
                state = 1;
            }

            // If Data is not valid JSON, the JSONException skips starting the task and the screen
            // stays on its progress view.
            data = new JSONObject(getIntent().getStringExtra("Data"));
            new PurchaseTask().execute(data);
        }
        catch (JSONException ignore) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK with no booking id, whatever state the purchase task is in.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * May be called from any thread, so the view update is posted to the UI thread. The fraction
     * is current divided by steps; for example, step 2 of 5 gives 0.4.
     */
    public void onEvent(ProgressEvent e) {
        final ProgressEvent event = e;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress((float) event.getCurrent() / event.getSteps());
            }
        });
    }

    public void onEvent(CheckoutProgress e) {
        final CheckoutProgress event = e;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first payment progress event replaces the external confirming caption;
                // later events leave the caption alone.
                if (state == 1) {
                    captionView.setText(R.string.processing_payment);
                    state = 0;
                }
                setProgress((float) event.getCurrent() / event.getSteps());
            }
        });
    }

    private void setProgress(float progress) {
        ViewGroup.LayoutParams layoutParams = progressBarValue.getLayoutParams();
        // The fill width is the bar width minus the dp8 dimension, scaled by progress. For
        // example, with a 500 px bar, dp8 at 16 px and progress 0.4, the result is (500 - 16) *
        // 0.4 = 193.6, truncated to 193 px.
        layoutParams.width = (int) ((progressBar.getWidth()
                - getResources().getDimensionPixelSize(R.dimen.dp8)) * progress);
        progressBarValue.setLayoutParams(layoutParams);
    }

    /**
     * Runs the purchase off the UI thread and hands the Boolean outcome to onPurchaseResult on the
     * UI thread. Any exception becomes false, and its message is kept in errorMessage.
     */
    private class PurchaseTask extends AsyncTask<JSONObject, Void, Boolean> {

        private String errorMessage;

        @Override
        protected Boolean doInBackground(JSONObject... sources) {
            return processPurchase(sources);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPurchaseResult(result);
        }

        protected Boolean processPurchase(JSONObject... parameters) {
            try {
                JSONObject data = parameters[0];
                boolean useExistingCard = data.optBoolean("existing_card");
                String cardName = data.optString("card_name");
                String cardNumber = data.optString("card_number");
                String cardCvc = data.optString("card_cvc");
                String cardExpiryMonth = data.optString("card_expiry_month");
                String cardExpiryYear = data.optString("card_expiry_year");
                String voucherCode = data.optString("voucher_code", null);
                // use_balance is read with getBoolean, so Data without it throws and the purchase
                // fails. The other fields fall back to defaults: voucher_code to null, numbers to
                // 0, booleans to false and strings to empty.
                boolean useBalance = data.getBoolean("use_balance");
                int productId = data.optInt("product_id");
                String phoneNumber = data.optString("phone_number");
                String clientNotes = data.optString("notes");

                // Appointment path: it keeps the whole booking response as well as the id read
                // from it, which is 0 when the response has no id.
                if (data.has("Availability")) {
                    Availability availability = new Availability(data.getJSONObject("Availability"));
                    Service service = new Service(data.getJSONObject("Service"));

                    booking = getApiClient().bookAppointment(availability.getId(), service.getId(),
                            useBalance, cardName, cardNumber, cardCvc, cardExpiryMonth,
                            cardExpiryYear, voucherCode, useExistingCard, productId, phoneNumber,
                            clientNotes);

                    bookingId = booking.optLong("id");
                }
                else if (data.has("booking_id") && data.has("product_id")) {
                    // This local shadows the activity field, which is why the next statement
                    // writes the field through PurchaseProgressActivity.this.
                    int bookingId = data.getInt("booking_id");

                    PurchaseProgressActivity.this.bookingId = getApiClient().purchaseCart(productId,
                            bookingId, useBalance, cardName, cardNumber, cardCvc, cardExpiryMonth,
                            cardExpiryYear, voucherCode, useExistingCard, phoneNumber);
                }

                // When Data matches neither shape, nothing is bought yet true is returned;
                // onPurchaseResult then sees bookingId 0 and booking null and shows the error
                // dialog.
                return true;
            }
            catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        protected void onPurchaseResult(Boolean success) {
            try {
                // A success without any booking result counts as a failure. A nonzero bookingId is
                // a completed purchase, while a non-null booking whose id is 0 leads to the
                // unavailable warning branch.
                if (success && (bookingId != 0 || booking != null)) {
                    if (bookingId != 0) {
                        progressBarLayout.setVisibility(View.GONE);
                        ObjectAnimator.ofFloat(captionView, "translationY", - getResources()
                                .getDimensionPixelSize(R.dimen.dp14)).start();
                        // Moves the processing image up by its own height plus its top offset, so
                        // it slides above the top edge of its parent.
                        ObjectAnimator.ofFloat(processingImage, "translationY",
                                -(processingImage.getHeight() + processingImage.getTop())).start();
                        completedImage.setVisibility(View.VISIBLE);
                        // Slides the completed image from the bottom of the parent up to the dp24
                        // position.
                        ObjectAnimator.ofFloat(completedImage, "y", parentView.getHeight(),
                                getResources().getDimensionPixelSize(R.dimen.dp24)).start();
                        captionView.setText(R.string.payment_complete);
                        // After 100 ms, reveals the message and button and grows the parent from
                        // its measured width to the large payment width, with height kept at 1.41
                        // times width; for example, an animated width of 600 px gives a height of
                        // 846 px.
                        handler3.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                completedImage.setVisibility(View.VISIBLE);
                                messageView.setVisibility(View.VISIBLE);
                                finishButton.setVisibility(View.VISIBLE);

                                ValueAnimator sizeAnim = ValueAnimator.ofInt(
                                        parentView.getMeasuredWidth(), getResources()
                                                .getDimensionPixelSize(R.dimen.agc_large_payment_width));
                                sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        int animatedValue = (Integer)valueAnimator.getAnimatedValue();
                                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                                        layoutParams.width = animatedValue;
                                        layoutParams.height = (int)((double)animatedValue * 1.41d);
                                        parentView.setLayoutParams(layoutParams);
                                    }
                                });
                                sizeAnim.setDuration(300);
                                sizeAnim.start();
                            }
                        }, 100);
                    }
                    else {
                        try {
                            // Uses the activity's Data field, not the task parameter; getString
                            // returns the nested object's JSON text, which is parsed back here.
                            // Any tracking error is swallowed so the warning view still appears.
                            Availability item = new Availability(new JSONObject(data.getString("Availability")));
                            trackEvent("Purchase - Unavailable", item.getProperties());
                        }
                        catch (Exception ignore) {}

                        // Sets WeaveFragment's static dataChanged flag before the warning view is
                        // shown.
                        WeaveFragment.dataChanged = true;

                        progressBarLayout.setVisibility(View.GONE);
                        ObjectAnimator.ofFloat(captionView, "translationY", - getResources()
                                .getDimensionPixelSize(R.dimen.dp14)).start();
                        ObjectAnimator.ofFloat(processingImage, "translationY",
                                -(processingImage.getHeight() + processingImage.getTop())).start();
                        completedImage.setVisibility(View.VISIBLE);
                        completedImage.setImageResource(R.drawable.payment_warning);
                        ObjectAnimator.ofFloat(completedImage, "y", parentView.getHeight(),
                                getResources().getDimensionPixelSize(R.dimen.dp24)).start();
                        captionView.setText(R.string.oops);
                        messageView.setText(R.string.someone_just_booked);
                        finishButton.setText(R.string.refresh);
                        // Replaces the listener set in onCreate, so this button ends with result
                        // code 7 instead of RESULT_OK with a booking id.
                        finishButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ask the caller to refresh
                                setResult(7);
                                finish();
                            }
                        });

                        handler3.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                completedImage.setVisibility(View.VISIBLE);
                                messageView.setVisibility(View.VISIBLE);
                                finishButton.setVisibility(View.VISIBLE);

                                ValueAnimator sizeAnim = ValueAnimator.ofInt(
                                        parentView.getMeasuredWidth(), getResources()
                                                .getDimensionPixelSize(R.dimen.agc_large_payment_width));
                                sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        int animatedValue = (Integer)valueAnimator.getAnimatedValue();
                                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                                        layoutParams.width = animatedValue;
                                        layoutParams.height = (int)((double)animatedValue * 1.41d);
                                        parentView.setLayoutParams(layoutParams);
                                    }
                                });
                                sizeAnim.setDuration(300);
                                sizeAnim.start();
                            }
                        }, 100);
                    }
                }
                else {
                    // Failure path: shows the captured message, or a generic one when none exists,
                    // and on dismissal returns RESULT_CANCELED with the same text in the Data
                    // extra.
                    showDialog(getString(R.string.whoops), TextUtils.isEmpty(errorMessage)
                                    ? getString(R.string.unknown_purchase_error)
                                    : errorMessage,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Data", TextUtils.isEmpty(errorMessage)
                                            ? getString(R.string.unknown_purchase_error)
                                            : errorMessage);
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                }
                            });
                }
            }
            catch (Exception e) {
                // Any exception while building the result views ends the activity as cancelled,
                // with no result intent.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
