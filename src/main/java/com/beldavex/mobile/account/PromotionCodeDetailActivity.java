package com.beldavex.mobile.account;

import android.support.v4.app.Fragment;

import com.beldavex.mobile.FragmentHostActivity;
import com.beldavex.mobile.model.Voucher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts PromotionCodeDetailFragment for the voucher sent as JSON in the "PromotionCode" extra. A
 * deep link to a code the user doesn't hold arrives without that extra; the promotions list is
 * shown instead.
 */
public class PromotionCodeDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        try {
            String promotionCode = getIntent().getStringExtra("PromotionCode");
            return promotionCode == null ? PromotionsFragment.newInstance()
                    : PromotionCodeDetailFragment.newInstance(new Voucher(new JSONObject(promotionCode)));
        } catch (JSONException e) {
            return PromotionsFragment.newInstance();
        }
    }
}
