/*
 * A ScrollView that reports scroll changes to up to three optional listeners: any scroll, reaching
 * the bottom and reaching the top. Bottom and top are checked on every scroll event, so those
 * listeners fire again on each event while the view stays at that edge, not once per arrival.
 */
package com.beldavex.mobile.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ServiceDetailScrollView extends ScrollView {
	public interface BottomReachedListener {
		void onBottomReached();
	}

	public interface TopReachedListener {
		void onTopReached();
	}

	public interface ScrollChangedListener {
		void onScrolled();
	}

	ScrollChangedListener scrollChangedListener;
	BottomReachedListener bottomReachedListener;
	TopReachedListener topReachedListener;

	public ServiceDetailScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ServiceDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServiceDetailScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		if (scrollChangedListener != null) {
			scrollChangedListener.onScrolled();
		}
		// A ScrollView holds one child, so the last child is the content view.
		View view = getChildAt(getChildCount() - 1);
		// diff is the content bottom minus the visible bottom minus the content's bottom padding.
		// For example, with content bottom 2000, height 800, scrollY 1150 and padding 50, diff is
		// 2000 - 1950 - 50 = 0, so the bottom counts as reached when only the padding is left
		// unseen.
		int diff = (view.getBottom() - (getHeight() + getScrollY()) - view.getPaddingBottom());

		// if diff is zero or less, then the bottom has been reached
		if (diff <= 0) {
			if (bottomReachedListener != null) {
				bottomReachedListener.onBottomReached();
			}
		}

		// The top listener fires whenever the scroll offset is zero or less.
		if (getScrollY() <= 0 && topReachedListener != null) {
			topReachedListener.onTopReached();
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	public BottomReachedListener getOnBottomReachedListener() {
		return bottomReachedListener;
	}

	public void setOnBottomReachedListener(BottomReachedListener bottomReachedListener) {
		this.bottomReachedListener = bottomReachedListener;
	}

	public TopReachedListener getOnTopReachedListener() {
		return topReachedListener;
	}

	public void setOnTopReachedListener(TopReachedListener topReachedListener) {
		this.topReachedListener = topReachedListener;
	}

	public ScrollChangedListener getOnScrollChangedListener() {
		return scrollChangedListener;
	}

	public void setOnScrollChangedListener(ScrollChangedListener onScrollChangedListener) {
		this.scrollChangedListener = onScrollChangedListener;
	}

}
