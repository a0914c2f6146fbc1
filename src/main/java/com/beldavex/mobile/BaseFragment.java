/*
 * Common base for the app's support fragments. It reaches the hosting BaseActivity for the API
 * client, analytics and dialogs, and returns null or skips the call when no activity is attached.
 * It fades a subclass-supplied progressView in and out and tints that view's spinner once the
 * activity exists. On each start it reports a screen view under the name subclasses supply.
 * LinkSpan and makeTextLink turn one substring of a TextView into a clickable link without an
 * underline.
 */
package com.beldavex.mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
    /**
     * Assigned by subclasses. Every progress helper here checks it for null, so leaving it unset
     * turns them off.
     */
    protected View progressView;
    /**
     * Not assigned here; subclasses set it, and getAnalyticsProperties returns it as is.
     */
    protected Properties analyticsProperties;

    protected BaseActivity getBeldavexActivity() {
        // Assumes the host is a BaseActivity: another activity type makes the cast throw
        // ClassCastException, while a detached fragment yields null.
        return (BaseActivity) getActivity();
    }

    protected CachedApi getApiClient() {
        BaseActivity activity = getBeldavexActivity();
        if (activity != null) {
            return activity.getApiClient();
        }

        return null;
    }

    protected void showProgress() {
        try {
            // isAdded stops animation after the fragment is detached. The GONE check leaves an
            // already visible view alone.
            if (progressView != null && isAdded()) {
                if (progressView.getVisibility() == View.GONE) {
                    // Starting from alpha 0 makes the 450 ms eased animation run 0 → 1.
                    progressView.setAlpha(0);
                    progressView.setVisibility(View.VISIBLE);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            Glider.glide(Skill.ExpoEaseInOut, 450, ObjectAnimator.ofFloat(progressView, "alpha", 1))
                    );
                    set.setDuration(450);
                    set.start();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getScreenName() != null) {
            // Runs on every onStart, so returning to the fragment records another screen view. The
            // category is empty, and a null name skips the call.
            Analytics.with(getActivity()).screen("", getScreenName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void showProgressImmediately() {
        try {
            if (progressView != null && isAdded()) {
                if (progressView.getVisibility() == View.GONE) {
                    // Shown at full alpha with no animation.
                    progressView.setAlpha(1);
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void hideProgress() {
        try {
            if (progressView != null && isAdded()) {
                // Fades 1 → 0 over 600 ms. The view stays VISIBLE until the fade ends.
                if (progressView.getVisibility() == View.VISIBLE) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            Glider.glide(Skill.ExpoEaseInOut, 600, ObjectAnimator.ofFloat(progressView, "alpha", 0))
                    );
                    set.setDuration(600);
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // GONE is set only here, once alpha has reached 0.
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
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because getResources needs an attached activity. progressView must already be
        // set, for example in onCreateView, which runs earlier.
        if (progressView != null) {
            ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.progress);
            if (progress != null) {
                progress.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(R.color.beldavex_pink),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
            }
        }
    }

    /**
     * Clickable span that forwards clicks to an optional listener and draws without an underline.
     */
    public static class LinkSpan extends ClickableSpan {
        public interface OnLinkClickListener {
            void onLinkClicked();
        }

        private OnLinkClickListener listener;

        public LinkSpan(OnLinkClickListener listener) {
            this.listener = listener;
        }

        @Override public void onClick(View widget) {
            if (listener != null) {
                listener.onLinkClicked();
            }
        }

        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Called after super, so the default link styling stays except for the underline.
            ds.setUnderlineText(false);
        }
    }

    /**
     * Links only the first occurrence of replace; if it is absent, the text is left unchanged. For
     * text "Read terms here" and replace "terms", start is 5 and end is 10.
     */
    protected static void makeTextLink(TextView textView, String replace, LinkSpan.OnLinkClickListener listener)
    {
        CharSequence text = textView.getText();
        String string = text.toString();
        LinkSpan span = new LinkSpan(listener);

        int start = string.indexOf(replace);
        int end = start + replace.length();
        if (start == -1) return;

        // Spannable text gets the span in place. Other text is copied into a SpannableString,
        // which is set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }

        MovementMethod m = textView.getMovementMethod();
        // ClickableSpan only receives taps under LinkMovementMethod, so any other movement method
        // is replaced.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * This and the two tracking helpers below forward only when the host is a BaseActivity. When
     * detached or hosted elsewhere, they do nothing.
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

    protected Properties getAnalyticsProperties() {
        return analyticsProperties;
    }

    protected abstract String getScreenName();

    public void showDialog(String title, String message) {
        FragmentActivity activity = getActivity();
        // Skipped when detached, because the builder needs a context.
        if (activity != null) {
            new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(message)
                    .negativeText(R.string.ok_upper)
                    .show();
        }
    }
}
