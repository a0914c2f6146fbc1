/*
 * Builds one selectable row for a stylist offering a service. It inflates its layout into itself,
 * fills in the stylist's role and name, and shows prices in the service's currency only when the
 * stylist has any. Taps are reported to the listener passed at construction. setSelected switches
 * the row background between two grays, and getEmployee lets the listener look up the stylist
 * behind a tapped row.
 */
package com.beldavex.mobile.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.Stylist;
import com.beldavex.mobile.model.Service;

public class StylistListItemView extends LinearLayout {

    public interface OnStylistClickListener {
        public void onStylistSelected(StylistListItemView stylistView);
    }

    private final Stylist employee;
    private Service service;
    private TextView roleText;
    private TextView nameText;
    private TextView saleLabel;
    private PriceView priceView;

    private View parentLayout;
    private OnStylistClickListener listener;

    public StylistListItemView(Context context, Stylist employee, Service service, OnStylistClickListener listener) {
        super(context);
        this.employee = employee;
        this.service = service;
        this.listener = listener;
        setupViews();
    }

    private void setupViews() {
        // Inflating with attachToRoot set to true adds the layout to this view, so rootView is
        // this LinearLayout itself.
        View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_stylist_list_item, this, true);

        parentLayout = rootView.findViewById(R.id.parent_layout);
        parentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row itself is passed, giving the listener both the view and, through
                // getEmployee, its stylist.
                listener.onStylistSelected(StylistListItemView.this);
            }
        });

        roleText = (TextView) rootView.findViewById(R.id.stylist_role);
        roleText.setText(employee.getRole());

        nameText = (TextView) rootView.findViewById(R.id.stylist_name);
        nameText.setText(employee.getFullName());

        // The price and the sale label start hidden; the price is shown only when the stylist has
        // prices, and the sale label only when a default price exists as well.
        saleLabel = (TextView) rootView.findViewById(R.id.stylist_sale_label);
        saleLabel.setVisibility(GONE);

        priceView = (PriceView) rootView.findViewById(R.id.stylist_price);
        priceView.setVisibility(GONE);
        if (employee.hasPrices()) {
            priceView.showPriceForRanges(employee.getPrices(), service.getCurrency());
            priceView.setVisibility(VISIBLE);
            if (employee.hasDefaultPrice()) {
                saleLabel.setVisibility(VISIBLE);
            }
        }
        // These labels are hidden whether or not prices are shown, leaving only the white price
        // text visible.
        priceView.hideLabel("vip");
        priceView.hideLabel("nonvip");
        priceView.hideLabel("sale");
        priceView.setPriceColor(getResources().getColor(R.color.white));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        parentLayout.setBackgroundColor(getResources().getColor(selected ? R.color.beldavex_gray45 : R.color.beldavex_gray34));
    }

    public Stylist getEmployee() {
        return this.employee;
    }
}
