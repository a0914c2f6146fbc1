/*
 * A day-picker bar that shows a date, previous and next arrows, a refresh button that swaps with a
 * spinner while loading, and a date label and find-date icon that both report a date click. Every
 * click goes to a single NavigatorListener. The view never changes its own date, so the owner must
 * call setDate after handling onPreviousDay or onNextDay. The previous arrow does nothing while
 * the shown date is today.
 */
package com.beldavex.mobile.service;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AvailabilityTimeNavigator extends LinearLayout {

	private NavigatorListener listener;
	private View leftArrow;
	private ImageView leftArrowImage;
	private TextView dateView;
	private ImageView findDateButton;
	private View refreshButton;
	private View spinner;

	/**
	 * Epoch milliseconds of the shown day; it is zero until setDate is first called.
	 */
	private long date;

	public AvailabilityTimeNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AvailabilityTimeNavigator(Context context) {
		super(context);
		init();
	}

	private void init() {
		View contents = LayoutInflater.from(getContext()).inflate(R.layout.view_availability_time_navigator, this, true);

		leftArrow = contents.findViewById(R.id.left_arrow);
		leftArrow.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Clicks are ignored while the shown date is today, matching the gray arrow image
				// that setDate picks for that case.
				if (!DateUtils.isToday(date) && listener != null) listener.onPreviousDay();
			}
		});
		leftArrowImage = (ImageView) contents.findViewById(R.id.left_arrow_image);
		contents.findViewById(R.id.right_arrow).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) listener.onNextDay();
			}
		});
		refreshButton = contents.findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) listener.onRefresh();
			}
		});
		spinner = contents.findViewById(R.id.spinner);
		dateView = (TextView) contents.findViewById(R.id.date);
		dateView.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) listener.onDateClicked();
			}
		});
		findDateButton = (ImageView) contents.findViewById(R.id.find_date);
		findDateButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) listener.onDateClicked();
			}
		});
	}

	public void setListener(NavigatorListener listener) {
		this.listener = listener;
	}

	public void setDate(long time) {
		this.date = time;

		// The fixed US locale gives English names whatever the device language, for example "Tue 3
		// Mar".
		DateFormat format = new SimpleDateFormat("EEE d MMM", Locale.US);
		Date date = new Date(time);
		dateView.setText(format.format(date));

		if (DateUtils.isToday(time)) {
			leftArrowImage.setImageResource(R.drawable.filter_disclosure_left_gray);
		} else {
			leftArrowImage.setImageResource(R.drawable.filter_disclosure_left);
		}
	}

	/**
	 * Refresh and spinner take turns in the same slot, so refresh can't be tapped while loading is
	 * shown.
	 */
	public void showLoading() {
		refreshButton.setVisibility(GONE);
		spinner.setVisibility(VISIBLE);
	}

	public void hideLoading() {
		refreshButton.setVisibility(VISIBLE);
		spinner.setVisibility(GONE);
	}

	public interface NavigatorListener {
		void onPreviousDay();
		void onNextDay();
		void onRefresh();
		void onDateClicked();
	}
}
