/*
 * Shows a thank-you banner that slides down from above the screen, holds, slides back up and then
 * closes the activity. The caption text depends on the IsBadReview extra. One Handler drives the
 * timing, so each step is posted on the main thread after the previous one ends: a 250 ms wait, a
 * 450 ms slide in, a 1500 ms hold, a 450 ms slide out, then finish.
 */
package com.beldavex.mobile.reviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.beldavex.mobile.R;

public class ReviewConfirmActivity extends Activity {

    /**
     * The Handler is created on the main thread, so its Runnables run there and may touch views.
     */
    private Handler handler = new Handler();
    private View parentView;
    private TextView caption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_confirm);

        parentView = findViewById(R.id.parent);
        // The banner is kept GONE until the first delayed step so it does not appear at its layout
        // position before the slide starts.
        parentView.setVisibility(View.GONE);

        caption = (TextView) findViewById(R.id.caption);
        // Html.fromHtml lets the string resource carry markup; a missing extra counts as a good
        // review.
        caption.setText(Html.fromHtml(getString(getIntent().getBooleanExtra("IsBadReview", false)
            ? R.string.bad_feedback_thanks : R.string.feedback_thanks)));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //slide in
                parentView.setVisibility(View.VISIBLE);

                AnimatorSet animSet = new AnimatorSet();
                // Animates the view's y from minus dp220, above the top edge, to dp190 with an
                // exponential ease-in-out. Glider.glide applies that curve over 450 ms, and
                // setDuration below keeps the whole set at the same length.
                animSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 450, ObjectAnimator.ofFloat(parentView, "y",
                        -getResources().getDimensionPixelSize(R.dimen.dp220), getResources().getDimensionPixelSize(R.dimen.dp190))));
                animSet.setDuration(450);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The hold starts only once the slide-in ends, so the banner rests at
                        // dp190 for 1500 ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //slide out
                                AnimatorSet animSet = new AnimatorSet();
                                // Mirrors the slide-in, moving from dp190 back to minus dp220.
                                animSet.playTogether(Glider.glide(Skill.ExpoEaseInOut, 450, ObjectAnimator.ofFloat(parentView, "y",
                                        getResources().getDimensionPixelSize(R.dimen.dp190), -getResources().getDimensionPixelSize(R.dimen.dp220))));
                                animSet.setDuration(450);
                                animSet.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // Closing after the slide-out means the banner is already
                                        // offscreen, and the fade-out transition replaces the
                                        // default exit animation.
                                        finish();
                                        overridePendingTransition(0, R.anim.fast_fade_out);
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
                        }, 1500);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animSet.start();
            }
        }, 250);
    }
}
