/*
 * Inflates its layout into itself. updateBanners shows or hides the two banners and their two
 * separators together, and only the VIP banner takes clicks, which go to BannerListener.
 */
package com.beldavex.mobile.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;

/**
 * Optional banners for Beldavex dollars and VIP, plus the separators between them.
 */
public class ServiceBannersView extends LinearLayout {

	private View beldavexDollarsView;
	private TextView beldavexDollarsText;
	private View vipView;
	private View middleSeparator;
	private View bottomSeparator;
	private BannerListener listener;

	public void setListener(BannerListener listener) {
		this.listener = listener;
	}

    /**
     * This is the only constructor, so the view is built from a layout with attributes, not from a
     * bare context.
     */
    public ServiceBannersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_service_banners, this, true);

        beldavexDollarsView = view.findViewById(R.id.beldavex_dollars);
        beldavexDollarsText = (TextView) view.findViewById(R.id.beldavex_dollars_text);

        middleSeparator = view.findViewById(R.id.middle_separator);
        bottomSeparator = view.findViewById(R.id.bottom_separator);

        vipView = view.findViewById(R.id.vip);
        vipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				if (listener != null) listener.onVipClicked();
            }
        });
	}

	public void updateBanners(boolean showBeldavexDollars, double beldavexDollarsAmount, boolean showVip) {
		beldavexDollarsView.setVisibility(showBeldavexDollars ? View.VISIBLE : View.GONE);
		if (showBeldavexDollars) {
			// The cast truncates the amount rather than rounding it, so 12.9 shows as 12.
			beldavexDollarsText.setText(getContext().getString(R.string.with_your_beldavex_dollars, (int) beldavexDollarsAmount));
		}

		vipView.setVisibility(showVip ? View.VISIBLE : View.GONE);

		// The middle separator shows only when both banners show, and the bottom one when at least
		// one does. For example, with dollars only, middle is gone and bottom is visible; with
		// neither, both are gone.
		middleSeparator.setVisibility(showVip && showBeldavexDollars ? View.VISIBLE : View.GONE);
		bottomSeparator.setVisibility(showVip || showBeldavexDollars ? View.VISIBLE : View.GONE);
	}

	public interface BannerListener {
		void onVipClicked();
	}
}
