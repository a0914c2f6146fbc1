/*
 * Renders a price as a currency symbol, whole and cent parts and a currency code. It can add an
 * optional struck-through original price and one of a VIP, non-VIP or sale label. showPrice holds
 * all the display rules. The other show methods each map a model object (availability, price
 * ranges, variant or booking item) onto its arguments. VIP status is read from
 * CachedApi.isMember() at each call rather than passed in.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.BookingProduct;
import com.beldavex.mobile.model.Currency;
import com.beldavex.mobile.model.Extra;
import com.beldavex.mobile.model.PriceInfo;
import com.beldavex.mobile.model.Service;

import java.util.Locale;
import java.util.Map;

public class PriceView extends LinearLayout {
    private View priceFrom;
    private TextView dollarSign;
    private TextView priceDollars;
    private TextView priceCents;
    private TextView rrpView;
    private TextView currency;
    private TextView saleLabel;
    private TextView vipLabel;
    private TextView nonVipLabel;

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs)  {
        View view = LayoutInflater.from(context).inflate(R.layout.view_price, this, true);
        priceFrom = view.findViewById(R.id.price_from);
        dollarSign = (TextView) view.findViewById(R.id.dollar_sign);
        priceDollars = (TextView) view.findViewById(R.id.price_dollars);
        priceCents = (TextView) view.findViewById(R.id.price_cents);
        rrpView = (TextView) view.findViewById(R.id.rrp);
        // The strike-through flag is set once, at inflation, so every RRP text shown later is
        // drawn crossed out.
        rrpView.setPaintFlags(rrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        currency = (TextView) view.findViewById(R.id.currency);
        saleLabel = (TextView) view.findViewById(R.id.sale_label);
        vipLabel = (TextView) view.findViewById(R.id.vip_label);
        nonVipLabel = (TextView) view.findViewById(R.id.non_vip_label);
    }

    /**
     * A regular price is displayed as the price, with the RRP struck through beneath it
     * and the sale label when there is a promo price.
     *
     * If you are a VIP and the listing has a VIP discount, the discount is taken off the price,
     * the RRP is shown and the VIP label is displayed.
     *
     * If you are not a VIP but the listing offers a VIP discount, the regular price is shown
     * along with a label giving the price with the VIP discount applied.
     */
    public void showPrice(double priceFromValue, double priceFromVipDiscount, double priceRegular, double priceVipDiscount, boolean isFrom, Currency currencyObj) {
        // hasPromo needs a positive price that differs from priceFromValue. For example, 80
        // against 100 counts as a promo, while 0 or 100 against 100 does not.
        boolean hasVipDiscount = priceVipDiscount > 0;
        boolean isVip = CachedApi.isMember();
        boolean hasPromo = priceRegular > 0 && priceRegular != priceFromValue;

        // Every call first hides all labels, the "from" marker and the RRP and resets the gray
        // color, so reusing the view does not keep state from an earlier price.
        vipLabel.setVisibility(View.GONE);
        saleLabel.setVisibility(View.GONE);
        nonVipLabel.setVisibility(View.GONE);

        priceFrom.setVisibility(View.GONE);
        rrpView.setVisibility(View.GONE);
        setPriceColor(getResources().getColor(R.color.beldavex_gray57));

        dollarSign.setText(currencyObj.getSymbol());

        if (isFrom) {
            priceFrom.setVisibility(View.VISIBLE);
        }

        // For a VIP, with priceRegular 80 and discount 10, the view shows 70.00.
        if (isVip && hasVipDiscount) {
            priceRegular = priceRegular - priceVipDiscount;
        }

        // Locale.US guarantees a '.' separator, so the split always gives two parts. For example,
        // 70.5 becomes "70.50", then "70" and "50".
        String priceDisplay = String.format(Locale.US, "%.2f", priceRegular);

        String[] regular = priceDisplay.split("\\.");
        priceDollars.setText(String.format("%d", Integer.parseInt(regular[0])));
        priceCents.setText(String.format(".%02d", Integer.parseInt(regular[1])));

        currency.setText(currencyObj.getCode());

        // The price turns pink and priceFromValue is shown struck through, for example 100.00
        // above a displayed 70.00.
        if (hasPromo || (isVip && hasVipDiscount)) {
            setPriceColor(getResources().getColor(R.color.beldavex_pink));
            rrpView.setText(String.format(Locale.US, "%s%.2f", currencyObj.getSymbol(), priceFromValue));
            rrpView.setVisibility(View.VISIBLE);
        }

        if (isVip && hasVipDiscount) {
            vipLabel.setVisibility(View.VISIBLE);
        } else if (!isVip && hasVipDiscount) {
            nonVipLabel.setVisibility(View.VISIBLE);
            nonVipLabel.setText(getContext().getString(R.string.non_vip_price, currencyObj.getSymbol(), priceRegular - priceVipDiscount));

            if (!hasPromo) {
                priceFrom.setVisibility(View.GONE);
            }
        } else if (hasPromo) {
            saleLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper to show a regular price without price from / promo prices
     */
    public void showRegularPrice(double priceFromValue, double priceFromVipDiscount, Currency currencyObj) {
        // Passing the same value as both prices makes hasPromo false, so the RRP shows only for a
        // VIP with a discount.
        showPrice(priceFromValue, priceFromVipDiscount, priceFromValue, priceFromVipDiscount, false, currencyObj);
    }

    public void showProductPrice(Availability availability, Service serviceObj) {
        showRegularPrice(availability.getPrice(), availability.getVipPrice(), serviceObj.getCurrency());
    }

    public void setPriceColor(int color) {
        dollarSign.setTextColor(color);
        priceDollars.setTextColor(color);
        priceCents.setTextColor(color);
    }

    /**
     * Keys other than "vip", "nonvip" and "sale" are ignored. The next showPrice call resets all
     * labels anyway.
     */
    public void hideLabel(String which) {
        switch (which) {
            case "vip":
                vipLabel.setVisibility(View.GONE);
                break;

            case "nonvip":
                nonVipLabel.setVisibility(View.GONE);
                break;

            case "sale":
                saleLabel.setVisibility(View.GONE);
                break;
        }
    }

    public void showPriceForRanges(Map<String,PriceInfo> priceInfo, Currency currencyObj) {
        PriceInfo lowestPrice = null;
        // The map must hold a "default" entry, since it is dereferenced below. Its price is always
        // passed as the struck-through value.
        PriceInfo defaultPrice = priceInfo.get("default");
        boolean isFrom = false;

        if (priceInfo.containsKey("lowest")) {
            lowestPrice = priceInfo.get("lowest");

            // Use the lowest price only if it is cheaper or has a bigger VIP discount
            if (lowestPrice.getPrice() < defaultPrice.getPrice() || lowestPrice.getDiscountVip() > defaultPrice.getDiscountVip()) {
                isFrom = true;
            } else {
                lowestPrice = defaultPrice;
            }
        } else {
            lowestPrice = defaultPrice;
        }

        showPrice(defaultPrice.getPrice(), defaultPrice.getDiscountVip(), lowestPrice.getPrice(), lowestPrice.getDiscountVip(), isFrom, currencyObj);
    }

    public void showPriceForVariant(Extra variantObj, int priceIndex, Currency currencyObj) {
        // All three values are looked up by the currency's id.
        double vipDiscount = variantObj.getVipDiscount(currencyObj.getId());
        double retailPrice = variantObj.getRetailPrice(currencyObj.getId());
        double priceFromValue = variantObj.getPricingPrice(priceIndex, currencyObj.getId());

        // A zero or negative pricing entry for priceIndex falls back to the retail price, which
        // makes hasPromo false in showPrice.
        if (priceFromValue <= 0) {
            priceFromValue = retailPrice;
        }

        showPrice(retailPrice, vipDiscount, priceFromValue, vipDiscount, false, currencyObj);
    }

    public void showPriceForItem(BookingProduct bookingItem, int index, Currency currencyObj) {
        double price = bookingItem.getOriginalPrice();

        // The original price is passed as both the struck-through and the displayed value, so the
        // only reduction shown comes from the item's VIP discount.
        showPrice(price, 0, price, bookingItem.getVipDiscount(), false, currencyObj);
    }
}
