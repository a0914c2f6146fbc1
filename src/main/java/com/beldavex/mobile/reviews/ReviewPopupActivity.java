/*
 * Collects a star rating and optional written feedback for one booking and sends them to the API.
 * onCreate parses the booking from the Booking extra into the header views and wires up the
 * rating, submit and close controls. The first rating moves the popup from NORMAL to FEEDBACK
 * mode, where a rating below 3 counts as bad and switches the prompt texts. submitReview posts the
 * result in the background. A successful bad review with text then runs showConfirmation, which
 * enters CONFIRM mode and animates the popup down to a thank-you layout.
 */
package com.beldavex.mobile.reviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Booking;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ReviewPopupActivity extends BaseActivity {

    /**
     * NORMAL shows the plain title, FEEDBACK adds the prompt and text field, and CONFIRM shows the
     * thank-you layout; the rating listener reacts only in the first two.
     */
    private enum PopupMode { NORMAL, FEEDBACK, CONFIRM }

    private View parentLayout;
    private View normalLayout;
    private View confirmLayout;
    private CircleImageView companyLogo;
    private View companyDetails;
    private TextView companyName;
    private TextView serviceHeadline;
    private TextView bookingTime;
    private RatingView ratingView;
    private View normalTitleText;
    private View feedbackTitleText;
    private View titleBackground;
    private TextView feedbackPrompt;
    private View feedbackField;
    private EditText feedbackEdit;
    private Button submitButton;
    private Button closeButton;

    private PopupMode mode = PopupMode.NORMAL;
    /**
     * Stays null if the Booking extra is missing or fails to parse, and submitReview then skips
     * the API call.
     */
    private Booking booking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while building the screen is logged and the activity is closed rather than
        // left half-wired.
        try {
            setContentView(R.layout.activity_review_popup);

            parentLayout = findViewById(R.id.parent);
            normalLayout = findViewById(R.id.normal_layout);
            confirmLayout = findViewById(R.id.confirm_feedback_layout);
            titleBackground = findViewById(R.id.title_background);
            normalTitleText = findViewById(R.id.normal_title_text);
            feedbackTitleText = findViewById(R.id.feedback_title_text);
            companyLogo = (CircleImageView) findViewById(R.id.company_logo);
            companyDetails = findViewById(R.id.company_details);
            companyName = (TextView) findViewById(R.id.company_name);
            serviceHeadline = (TextView) findViewById(R.id.service_headline);
            bookingTime = (TextView) findViewById(R.id.booking_time);

            // This block has its own catch, so a bad or missing Booking extra only leaves the
            // header blank while the rating and buttons are still set up.
            try {
                booking = new Booking(new JSONObject(getIntent().getStringExtra("Booking")));
                // The logo is requested at the pixel size of 96dp for both width and height.
                int px = getResources().getDimensionPixelSize(R.dimen.dp96);

                Picasso.with(this).load(ThumbnailUrls.buildPlainUrl(
                        booking.getCompany().getLogoUrl(), px, px))
                    .into(companyLogo);
                companyName.setText(booking.getCompany().getName());
                serviceHeadline.setText(booking.getService().getHeadline());

                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d 'at' h:mma");
                bookingTime.setText(booking.getDateTimeLabel());
            } catch(Exception e) {
                AppUtils.logException(this, e);
            }

            feedbackPrompt = (TextView) findViewById(R.id.feedback_prompt);
            feedbackField = findViewById(R.id.feedback_field);
            feedbackEdit = (EditText) findViewById(R.id.feedback_edit);
            ratingView = (RatingView) findViewById(R.id.rating);

            // A Rating extra pre-selects stars, and a value above 0 opens the feedback section at
            // once; for example, 2 shows the oh_no prompt. setRating does not call the listener,
            // so this path calls showFeedback itself.
            if(getIntent().hasExtra("Rating")) {
                ratingView.setRating(getIntent().getIntExtra("Rating", 0));
                if(ratingView.getRating() > 0)
                    showFeedback(getIntent().getIntExtra("Rating", 0) < 3);
            }

            ratingView.setListener(new RatingView.RatingListener() {
                @Override
                public void onRatingChanged(int rating) {
                    // In NORMAL, the first tap opens the feedback section. Later taps in FEEDBACK
                    // only swap the prompt and hint between the bad and good texts; for example,
                    // going from 4 to 2 shows oh_no. CONFIRM matches no case, so taps there change
                    // nothing else.
                    switch(mode) {
                        case NORMAL:
                            showFeedback(rating < 3);
                            break;
                        case FEEDBACK:
                            feedbackPrompt.setText(rating < 3 ? R.string.oh_no : R.string.tell_us_about);
                            feedbackEdit.setHint(rating < 3 ? R.string.please_tell_us_more : R.string.wed_love_to_hear);
                            break;
                    }
                }
            });

            submitButton = (Button) findViewById(R.id.submit_button);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A rating of 0 means no star has been chosen yet, either by a tap or by a
                    // positive Rating extra.
                    if(ratingView.getRating() <= 0) {
                        showDialog(getString(R.string.whoops), getString(R.string.enter_valid_rating));
                        return;
                    }

                    submitReview();
                }
            });

            closeButton = (Button) findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.popup_enter, R.anim.popup_exit);
                }
            });
        } catch(Exception e) {
            AppUtils.logException(this, e);
            finish();
        }
    }

    /**
     * Sets the feedback texts for a bad or good review and moves to FEEDBACK; the rating listener
     * sets the same texts on later changes.
     */
    private void showFeedback(boolean isBadReview) {
        normalTitleText.setVisibility(View.GONE);
        feedbackTitleText.setVisibility(View.VISIBLE);
        feedbackPrompt.setVisibility(View.VISIBLE);
        feedbackPrompt.setText(isBadReview ? R.string.oh_no : R.string.tell_us_about);
        feedbackField.setVisibility(View.VISIBLE);
        feedbackEdit.setHint(isBadReview ? R.string.please_tell_us_more : R.string.wed_love_to_hear);
        mode = PopupMode.FEEDBACK;
    }

    private void submitReview() {
        // Runs rateService off the main thread, and its result decides between showing the
        // confirmation, closing, or showing an error dialog.
        new AsyncTask<Void, Void, Boolean>() {
            private int rating;
            private String feedback;
            private String errorMessage;

            @Override
            protected void onPreExecute() {
                // Both values are read here on the main thread, since doInBackground must not
                // touch views; taps after this point do not change what is sent.
                rating = ratingView.getRating();
                feedback = feedbackEdit.getText().toString().trim();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    //send rating/feedback to API
                    if(booking != null) {
                        return getApiClient().rateService(booking.getId(), rating, feedback);
                    } else {
                        return false;
                    }
                } catch(Exception e) {
                    // The message is kept and shown by onPostExecute.
                    errorMessage = e.getMessage();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Good reviews, and bad reviews without text, close at once; failures with a
                // booking show an error and keep the popup open, others close.
                if(result) {
                    //success: confirm bad reviews that came with feedback, otherwise dismiss
                    if(rating < 3 && !TextUtils.isEmpty(feedback)) {
                        showConfirmation();
                    } else {
                        finish();
                        overridePendingTransition(R.anim.popup_enter, R.anim.popup_exit);
                    }
                } else if(booking != null) {
                    showDialog(getString(R.string.whoops), errorMessage);
                } else {
                    finish();
                    overridePendingTransition(R.anim.popup_enter, R.anim.popup_exit);
                }
            }
        }.execute();
    }

    private void showConfirmation() {
        ViewTreeObserver observer = confirmLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the animation runs once, on the first
                // layout pass after confirmLayout becomes visible, and not on later layouts.
                confirmLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //resize the popup window while fading in the success message
                ValueAnimator shrinkAnim = ValueAnimator.ofInt(parentLayout.getMeasuredHeight(), getResources().getDimensionPixelSize(R.dimen.dp328));
                // The shrink runs from the popup's measured height, known only after layout, down
                // to dp328. Each frame writes the value into the layout params, which requests a
                // new layout.
                shrinkAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = parentLayout.getLayoutParams();
                        layoutParams.height = val;
                        parentLayout.setLayoutParams(layoutParams);
                    }
                });
                shrinkAnim.setDuration(450);

                // The confirmation fades from fully transparent to opaque in step with the shrink,
                // both over 450 ms.
                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(confirmLayout, "alpha", 0, 1);

                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 450, fadeAnim), shrinkAnim);
                animSet.setDuration(450);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        //hide keyboard
                        View currentFocus = getCurrentFocus();
                        // currentFocus is null when no view holds focus, and then there is no
                        // keyboard to hide.
                        if(currentFocus != null) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }

                        // This runs at animation start, so the keyboard and the feedback and
                        // normal content vanish as the shrink begins, leaving only the
                        // confirmation to fade in.
                        feedbackField.setVisibility(View.GONE);

                        //hide normal view
                        normalLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animSet.start();
            }
        });

        // Making the layout visible schedules the layout pass that fires the listener above, which
        // is why the listener is registered first.
        confirmLayout.setVisibility(View.VISIBLE);
        mode = PopupMode.CONFIRM;
    }

    /**
     * Back closes the popup with the same transition as the close button, without submitting.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.popup_enter, R.anim.popup_exit);
    }
}
