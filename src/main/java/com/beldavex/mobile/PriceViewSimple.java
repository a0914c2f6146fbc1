/*
 * Displays a single price to two decimals with its currency code, always in gray.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.model.Currency;

public class PriceViewSimple extends LinearLayout {
    private TextView dollarSign;
    private TextView priceText;
    private TextView currency;

    public PriceViewSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_price_simple, this, true);
        dollarSign = (TextView) view.findViewById(R.id.dollar_sign);
        priceText = (TextView) view.findViewById(R.id.price);
        currency = (TextView) view.findViewById(R.id.currency);
    }

    public void showPrice(double priceRegular, double priceVip, Currency currencyObj) {
        boolean hasPromo = priceVip != 0;
        boolean isVip = CachedApi.isMember();

        // A nonzero VIP price is turned into its difference from the regular price. hasPromo stays
        // true only when that difference is negative: regular 50 with VIP 45 gives -5, which is
        // true.
        if (hasPromo) {
            priceVip = priceVip - priceRegular;
            hasPromo = priceVip < 0;
        }

        // "%.2f" here uses the default locale, so the decimal separator may be a comma, unlike
        // PriceView, which formats with Locale.US.
        priceText.setText(String.format("%.2f", priceRegular));

        dollarSign.setTextColor(getResources().getColor(R.color.beldavex_gray57));
        priceText.setTextColor(getResources().getColor(R.color.beldavex_gray57));

        currency.setText(currencyObj.getCode());
    }
}
