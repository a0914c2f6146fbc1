/*
 * Base for map fragments. On every start it records a screen view with an empty category under the
 * name the subclass supplies. Once the activity exists, it tints the spinner inside the optional
 * progressView with the beldavex_pink colour.
 */
package com.beldavex.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.SupportMapFragment;
import com.segment.analytics.Analytics;

public abstract class BaseMapFragment extends SupportMapFragment {
    protected View progressView;

    @Override
    public void onStart() {
        super.onStart();

        if (getScreenName() != null) {
            Analytics.with(getActivity()).screen("", getScreenName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When set, progressView must contain a ProgressBar with id progress.
        if (progressView != null) {
            ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.progress);
            progress.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.beldavex_pink),
                    android.graphics.PorterDuff.Mode.SRC_IN
            );
        }
    }

    protected abstract String getScreenName();
}
