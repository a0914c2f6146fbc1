/*
 * Takes the order JSON from the "Data" extra, submits it with purchaseGiftCard in a background
 * AsyncTask, then either animates to a completed state or shows an error dialog. On success it
 * tracks the purchase with the amount as revenue, slides the processing image out and the
 * completed image in, and one second later shows the message and finish button while enlarging the
 * card. The finish button returns RESULT_OK to the checkout, and dismissing the error dialog
 * returns RESULT_CANCELED. Back presses are swallowed, so only those two paths close the screen.
 */
package com.beldavex.mobile.gifting;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.EventTracker;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.segment.analytics.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftingPurchaseActivity extends BaseActivity {
    private ImageView processingImage;
    private TextView captionView;
    private TextView messageView;
    private Button finishButton;
    private ImageView completedImage;
    private View parentView;
    private JSONObject purchaseData;
    /**
     * Created on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler6 = new Handler(); //postDelayed - do an animation after 1 second

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifting_purchase);
        parentView = findViewById(R.id.parent);

        processingImage = (ImageView)findViewById(R.id.payment_processing_image);

        completedImage = (ImageView) findViewById(R.id.payment_completed_image);
        completedImage.setVisibility(View.GONE);

        captionView = (TextView)findViewById(R.id.payment_caption);
        messageView = (TextView)findViewById(R.id.payment_message);

        finishButton = (Button)findViewById(R.id.payment_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // The purchase starts only if the extra parses; a JSONException skips the task.
        try {
            purchaseData = new JSONObject(getIntent().getStringExtra("Data"));
            new PurchaseTask().execute();
        }
        catch (JSONException ex) {
        }
    }

    @Override
    public void onBackPressed() {
    }

    class PurchaseTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in the background thread when the API throws and read in onPostExecute;
         * AsyncTask makes writes from doInBackground visible there.
         */
        private String errorMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            return purchase(params);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        protected Boolean purchase(Void... params) {
            try {
                // Returns the API's own result; an ApiException becomes false, with its message
                // kept for the dialog.
                return getApiClient().purchaseGiftCard(purchaseData);
            } catch (ApiException ex) {
                this.errorMessage = ex.getMessage();
                ex.printStackTrace();
            }

            return false;
        }

        protected void showResult(final Boolean success) {
            if (success) {
                EventTracker.trackEvent(GiftingPurchaseActivity.this, R.string.event_category_gifting, R.string.event_action_submit, R.string.event_label_purchase, true);
                // The checkout stores amount as a double, so it is read back as revenue; optDouble
                // gives NaN if the key is absent.
                trackEvent("Gifting - Purchase", new Properties().putValue("revenue", purchaseData.optDouble("amount")));

                ObjectAnimator translateUp = ObjectAnimator.ofFloat(
                        processingImage, "translationY", -(processingImage.getHeight() + processingImage.getTop()));
                translateUp.start();

                completedImage.setVisibility(View.VISIBLE);
                // Slides in from the parent's height, just below its bottom edge, to a 24dp offset
                // from the top.
                ObjectAnimator translateIn = ObjectAnimator.ofFloat(completedImage, "y", parentView.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp24));
                translateIn.start();


                captionView.setText(R.string.payment_complete);

                // Runs 1000 ms later on the UI thread, after the slide animations have started.
                handler6.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        completedImage.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.VISIBLE);
                        finishButton.setVisibility(View.VISIBLE);

                        // Animates from the card's current measured width to the large payment
                        // width resource.
                        ValueAnimator widthAnimator = ValueAnimator.ofInt(parentView.getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.agc_large_payment_width));
                        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int iAnimatedValue = (int) animation.getAnimatedValue();
                                ViewGroup.LayoutParams p = parentView.getLayoutParams();
                                p.width = iAnimatedValue;
                                // Height follows width at a ratio of 1.41, e.g. width 400 gives
                                // height 564; setting the params again on each frame triggers a
                                // new layout.
                                p.height = (int)((double)iAnimatedValue * 1.41);
                                parentView.setLayoutParams(p);
                            }
                        });

                        widthAnimator.setDuration(300);
                        widthAnimator.start();
                    }
                }, 1000);
            }
            else {
                // Shows the API's message when there is one and the generic purchase error
                // otherwise; closing the dialog cancels, so the checkout stays open on its current
                // page.
                showDialog(getString(R.string.whoops), TextUtils.isEmpty(errorMessage) ? getString(R.string.unknown_purchase_error) : errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }
}
