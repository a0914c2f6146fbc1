/*
 * Hosts an Oxipay checkout fragment and keeps the content sized to the part of the window left
 * visible by the soft keyboard. onCreate forwards the launching intent's extras to the fragment
 * and adds it under the tag CheckoutFragment, which onBackPressed later uses to find it. The inner
 * KeyboardResizer follows the activity lifecycle: its listener is attached in onResume, detached
 * in onPause, and its references are cleared in onDestroy.
 */
package com.beldavex.mobile.checkout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckoutOxipayActivity extends BaseActivity {

    private KeyboardResizer keyboardResizer;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_checkout_oxipay);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        Intent intent = getIntent();
        // Missing ids default to 0 and missing string extras arrive as null; all of them are
        // passed on unchanged.
        int availabilityId = intent.getIntExtra("AvailabilityId", 0);
        int bookingId = intent.getIntExtra("BookingId", 0);
        String cartId = intent.getStringExtra("CartId");
        String voucherCode = intent.getStringExtra("VoucherCode");
        boolean useBalance = intent.getBooleanExtra("UseBalance", false);
        String phoneNumber = intent.getStringExtra("PhoneNumber");
        String clientNotes = intent.getStringExtra("ClientNotes");

        String productIds = intent.getStringExtra("ProductIds");

        JSONArray productIdsArray = null;

        // A missing, empty or unparseable ProductIds extra leaves the fragment with a null array.
        if (!TextUtils.isEmpty(productIds)) {
            try {
                productIdsArray = new JSONArray(productIds);
            }
            catch (JSONException ignore) {}
        }

        Fragment f = OxipayCheckoutFragment.newInstance(availabilityId, bookingId, cartId,
                voucherCode, useBalance, productIdsArray, phoneNumber, clientNotes);

        if (b == null) {
            t.replace(R.id.fragment, f, "CheckoutFragment");
            t.commit();
        }

        // Built after setContentView, since its constructor looks up the content view's first
        // child.
        keyboardResizer = new KeyboardResizer(this);
    }

    @Override
    public void onBackPressed() {
        OxipayCheckoutFragment f =
                (OxipayCheckoutFragment) getSupportFragmentManager().findFragmentByTag("CheckoutFragment");

        // Back first steps through the fragment's web history; the activity goes back only when
        // that call returns false.
        if (!f.goBackInWebView()) super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardResizer.resume();
    }

    @Override
    protected void onPause() {
        keyboardResizer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        keyboardResizer.release();
        super.onDestroy();
    }

    /**
     * Sizes the content view's first child to the window's visible frame on each global layout, so
     * the child shrinks when the soft keyboard covers part of the window.
     */
    public class KeyboardResizer {

        public KeyboardResizer(Activity activity) {
            contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            child = contentView.getChildAt(0);
            childParams = (FrameLayout.LayoutParams) child .getLayoutParams();
        }

        private ViewTreeObserver observer;
        private ViewGroup contentView;
        private View child;
        private FrameLayout.LayoutParams childParams;

        private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        };

        public void pause() {
            // observer is set only in resume, so pause relies on resume having run first.
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }

        public void resume() {
            // An observer that is no longer alive cannot take listeners, so a fresh one is fetched
            // from the child.
            if (observer == null || !observer.isAlive()) {
                observer = child.getViewTreeObserver();
            }

            observer.addOnGlobalLayoutListener(layoutListener);
        }

        public void release() {
            child = null;
            contentView = null;
            observer = null;
        }

        private Rect visibleFrame = new Rect();
        private int lastHeight = 0;

        private void resize() {
            contentView.getWindowVisibleDisplayFrame(visibleFrame);

            int height = visibleFrame.height();

            // Only a height change lays out the child again. For example, a 1920 px frame that
            // shrinks to 1100 px sets the height to 1100 and records it, so later layouts at 1100
            // do nothing.
            if (height != lastHeight) {
                childParams.height = height;

                // Ignore layoutParams and do a manual layout of the child
                child.layout(visibleFrame.left, visibleFrame.top,
                        visibleFrame.right, visibleFrame.bottom);
                // The new layout pass fires onGlobalLayout again, and the unchanged height then
                // skips it, so the listener does not loop.
                child.requestLayout();

                lastHeight = height;
            }
        }
    }
}
