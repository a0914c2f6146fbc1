/*
 * Gives ListFragment screens helpers like those of the other base fragments. It tints
 * progressView's spinner, fades progressView in and out, and forwards tracking calls to a hosting
 * BaseActivity. Those calls are ignored under any other host.
 */
package com.beldavex.mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ProgressBar;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import org.json.JSONObject;

/**
 * Variant of the base fragment for ListFragment subclasses. Screen analytics fire on resume with category
 * "fragment", not on start.
 */
public abstract class BaseScreenFragment extends ListFragment {
    /**
     * Set by subclasses; null turns off the tinting and progress helpers. When set, it must
     * contain a ProgressBar with id progress.
     */
    protected View progressView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (progressView != null) {
            ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.progress);
            progress.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.beldavex_pink),
                    android.graphics.PorterDuff.Mode.SRC_IN
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because this runs on resume, each return to the foreground records another screen view.
        // A null screen name skips it.
        if (getScreenName() != null) {
            Analytics.with(getActivity()).screen("fragment", getScreenName());
        }
    }

    protected void showProgress() {
        // getResources below needs the fragment attached to an activity.
        if (progressView != null) {
            if (progressView.getVisibility() == View.GONE) {
                progressView.setAlpha(0);
                progressView.setVisibility(View.VISIBLE);

                // The tint is applied again on every show, not only in onActivityCreated.
                ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.progress);
                progress.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(R.color.beldavex_pink),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );

                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        Glider.glide(Skill.ExpoEaseInOut, 450, ObjectAnimator.ofFloat(progressView, "alpha", 1))
                );
                // Fades 0 → 1 over 450 ms with the ease-in-out curve.
                set.setDuration(450);
                set.start();
            }
        }
    }

    protected void hideProgress() {
        if (progressView != null) {
            // Fades 1 → 0 over 450 ms, the same length as the fade-in. GONE is set only in
            // onAnimationEnd, so the view stays VISIBLE during the fade.
            if (progressView.getVisibility() == View.VISIBLE) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        Glider.glide(Skill.ExpoEaseInOut, 450, ObjectAnimator.ofFloat(progressView, "alpha", 0))
                );
                set.setDuration(450);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                set.start();
            }
        }
    }

    /**
     * This and the two tracking helpers below forward only when the host is a BaseActivity. When
     * detached, they do nothing.
     */
    protected void trackEvent(String name) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackEvent(name);
        }
    }

    protected void trackEvent(String name, Properties properties) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackEvent(name, properties);
        }
    }

    protected void trackFilterEvent(String name, Properties properties, JSONObject filters) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackFilterEvent(name, properties, filters);
        }
    }

    protected abstract String getScreenName();
}
