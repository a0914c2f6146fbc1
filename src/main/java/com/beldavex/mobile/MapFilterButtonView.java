/*
 * Compound view inflating view_map_filter_button that forwards taps on its map and filter buttons
 * to a FilterListener and shows either a filter icon or a numeric badge for a count.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class MapFilterButtonView extends LinearLayout {
    private BadgeViewEx filterBadge;
    private View filterIcon;
    private FilterListener listener;

    public MapFilterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_map_filter_button, this, true);

        view.findViewById(R.id.map_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set the tap is ignored, and any exception thrown by the
                // listener is swallowed.
                if(MapFilterButtonView.this.listener != null) {
                    try {
                        MapFilterButtonView.this.listener.onMapClicked();
                    } catch (Exception ex) {
                    }
                }
            }
        });

        view.findViewById(R.id.filter_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MapFilterButtonView.this.listener != null) {
                    try {
                        MapFilterButtonView.this.listener.onFilterClicked();
                    } catch (Exception ex) {
                    }
                }
            }
        });

        filterIcon = view.findViewById(R.id.filter_icon);
        filterBadge = (BadgeViewEx)view.findViewById(R.id.filter_badge);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Zero or negative values hide the badge and show the plain icon; for example 3 shows the
     * badge "3" and hides the icon.
     */
    public void setFilterBadgeValue(int value) {
        if(value <= 0) {
            filterBadge.setVisibility(View.GONE);
            filterIcon.setVisibility(View.VISIBLE);
        } else {
            filterBadge.setText("" + value);
            filterBadge.setVisibility(View.VISIBLE);
            filterIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for the two buttons, called from their click handlers on the main thread.
     */
    public interface FilterListener {
        public void onMapClicked();
        public void onFilterClicked();
    }
}
