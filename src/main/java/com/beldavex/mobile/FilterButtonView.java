/*
 * Inflates a layout holding a filter button, a filter icon and a BadgeViewEx count badge into this
 * LinearLayout, passes taps on the button to a registered listener, and lets callers swap the icon
 * for the count with setFilterBadgeValue.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view containing a button with a badge to show the number of filters applied
 */
public class FilterButtonView extends LinearLayout {
    private OnFilterClickListener listener;

    private View iconView;
    private BadgeViewEx badgeView;

    public FilterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true the returned view is this LinearLayout itself, so the lookups
        // below search the inflated children.
        View view = layoutInflater.inflate(R.layout.view_filter_button, this, true);

        View filterButton = view.findViewById(R.id.filter_button);

        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so setListener may be called at any point;
                // exceptions it throws are swallowed and never reach the click dispatch.
                if (listener != null) {
                    try {
                        listener.onFilterClick();
                    } catch (Exception e) {
                        // Ignore any exceptions
                    }
                }
            }
        });

        iconView = view.findViewById(R.id.filter_icon);
        badgeView = (BadgeViewEx)view.findViewById(R.id.filter_badge);
    }

    public void setListener(OnFilterClickListener listener) {
        this.listener = listener;
    }

    public void setFilterBadgeValue(int value) {
        // Zero or negative counts hide the badge and show the plain icon; a positive count such as
        // 3 shows the text 3 in the badge and hides the icon, so exactly one of the two is
        // visible.
        if (value <= 0) {
            badgeView.setVisibility(GONE);
            iconView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setText("" + value);
            badgeView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
        }
    }

    public interface OnFilterClickListener {
        void onFilterClick();
    }
}
