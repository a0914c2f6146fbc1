/*
 * A checkout list row for one Extra product, showing its name, its size and a price for the given
 * quantity and currency. The constructor stores the listener and the product, then inflates the
 * row layout into itself and binds it; tapping the row passes the product to the listener.
 */
package com.beldavex.mobile.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Currency;
import com.beldavex.mobile.model.Extra;

public class CheckoutProductView extends LinearLayout {
    /**
     * Callback that receives the row's product when the row is tapped.
     */
    public interface OnProductClickListener {
        void onProductClick(Extra product);
    }

    private OnProductClickListener listener;
    private Extra product;

    public CheckoutProductView(Context context, Extra product, int quantity, Currency currency, OnProductClickListener listener) {
        super(context);

        this.listener = listener;
        this.product = product;

        bindProduct(context, product, quantity, currency);
    }

    private void bindProduct(Context context, Extra product, int quantity, Currency currency) {
        // Any exception during inflation or binding is swallowed with no log, leaving the row
        // empty or partly filled.
        try {
            // attachToRoot true adds the layout under this view and returns this view, so the
            // click listener covers the whole row.
            View view = LayoutInflater.from(context).inflate(R.layout.view_checkout_product, this, true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field rather than the parameter; both hold the same product.
                    listener.onProductClick(CheckoutProductView.this.product);
                }
            });

            TextView productName = (TextView)view.findViewById(R.id.product_name);
            productName.setText(product.getName());

            TextView productSize = (TextView)view.findViewById(R.id.product_size);
            productSize.setText(product.getSize());

            PriceView productPrice = (PriceView)view.findViewById(R.id.product_price);
            productPrice.showPriceForVariant(product, quantity, currency);
        }

        catch (Exception ignored) {
        }
    }
}
