/*
 * Hosts a three-step gifting checkout (details, delivery, payment) in a ViewPager whose swiping is
 * blocked, so pages change through the onEvent handlers for events the page fragments post. A
 * PageChangeEvent moves from page 0 to 1 or from 1 to 2, and a PurchaseRequestEvent starts
 * GiftingPurchaseActivity with the shared order JSON serialized as the "Data" extra. The fragments
 * fill that JSON through getOrderData. A RESULT_OK from the purchase screen is passed back and
 * closes the checkout, and the three progress labels are recoloured on each page change to mark
 * the current step.
 */
package com.beldavex.mobile.gifting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;

import org.json.JSONObject;

public class GiftingCheckoutActivity extends BaseActivity {
    private ViewPager pager;
    private CheckoutPagerAdapter pagerAdapter;
    private TextView detailsLabel;
    private TextView deliveryLabel;
    private TextView paymentLabel;
    private int selectedColor;
    private int unselectedColor;
    /**
     * Created empty in onCreate and filled in by the page fragments, so it starts over whenever
     * onCreate runs.
     */
    private JSONObject orderData;

    public JSONObject getOrderData() {
        return orderData;
    }

    /**
     * Returns the client built in onCreate; it is null until onCreate has run.
     */
    @Override
    public CachedApi getApiClient() {
        return apiClient;
    }

    private SharedPreferences preferences;
    private CachedApi apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifting_checkout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //initialise API
        preferences = getSharedPreferences(getString(R.string.app_preferences_file), MODE_PRIVATE);
        // The credentialed client is used only when both the stored user and the stored key are
        // non-empty; otherwise the plain instance is used.
        if (preferences.getString(getString(R.string.app_preferences_api_user), "").length() > 0 && preferences.getString(getString(R.string.app_preferences_api_key), "").length() > 0) {
            apiClient = CachedApi.getInstanceWithCredentials(this, preferences.getString(getString(R.string.app_preferences_api_user), ""), preferences.getString(getString(R.string.app_preferences_api_key), ""));
        } else {
            apiClient = CachedApi.getInstance(this);
        }

        pagerAdapter = new CheckoutPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one stay
        // created.
        pager.setOffscreenPageLimit(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is details, 1 is delivery and 2 is payment; exactly one label gets
                // the selected colour.
                detailsLabel.setTextColor(position == 0 ? selectedColor : unselectedColor);
                deliveryLabel.setTextColor(position == 1 ? selectedColor : unselectedColor);
                paymentLabel.setTextColor(position == 2 ? selectedColor : unselectedColor);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch, and reasserting the current item keeps the
                // pager on its page, so the user cannot swipe between steps.
                pager.setCurrentItem(pager.getCurrentItem()); //disable swipe
                return true;
            }
        });
        selectedColor = getResources().getColor(R.color.beldavex_pink);
        unselectedColor = getResources().getColor(R.color.beldavex_gray86);
        detailsLabel = (TextView) findViewById(R.id.progress_details);
        deliveryLabel = (TextView) findViewById(R.id.progress_delivery);
        paymentLabel = (TextView) findViewById(R.id.progress_payment);

        orderData = new JSONObject();
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page first, e.g. from payment (2) to delivery (1); only on
        // page 0 does the activity close with the slide-right animation.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole checkout at once, whatever page is showing.
            finish();
            overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEvent(PageChangeEvent event) {
        // The event carries the sender's index, so 0 leads to 1 and 1 leads to 2; any other index,
        // including 2, is ignored.
        switch (event.pageIndex) {
            case 0:
                pager.setCurrentItem(1);
                break;
            case 1:
                pager.setCurrentItem(2);
                break;
        }
    }

    public void onEvent(PurchaseRequestEvent event) {
        Intent purchaseActivityIntent = new Intent(this, GiftingPurchaseActivity.class);
        // The order is sent as a string snapshot, so later changes to orderData do not reach the
        // purchase screen.
        purchaseActivityIntent.putExtra("Data", orderData.toString());

        startActivityForResult(purchaseActivityIntent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 102 closes the checkout; any other result leaves the user on
        // the current page.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK); //pass back OK result
                finish();
                overridePendingTransition(R.anim.slide_right_in_decelerate, R.anim.slide_right_out_decelerate);
            }
        }
    }

    //page change event
    public static class PageChangeEvent {
        /**
         * Index of the page that posted the event, not of the page to show next.
         */
        private final int pageIndex;

        public PageChangeEvent(int pageIndex) {
            this.pageIndex = pageIndex;
        }
    }

    //purchase request event
    public static class PurchaseRequestEvent {}

    //pager adapter

    class CheckoutPagerAdapter extends FragmentPagerAdapter {
        public CheckoutPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager has no fragment yet
            // for the position, so each page is built once per manager.
            switch (position) {
                case 0:
                    return CheckoutPageFragment.newInstance(position);
                case 1:
                    return GiftingDeliveryFragment.newInstance(position);
                case 2:
                    return GiftingPaymentFragment.newInstance(position);
                default:
                    // Unreachable through the pager, since getCount limits positions to 0, 1 and
                    // 2.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
