/*
 * A map callout view for one salon. The constructor inflates the layout into this LinearLayout and
 * hooks tap and checkbox events. bind fills logo, name, rating, address and suburb from a Salon
 * and sets the checkbox mode. Both events go to the single OnCalloutClickListener with the Salon
 * last passed to bind, so a tap before any bind reports null. The suburb name comes from
 * CachedApi's district lookup rather than from the salon itself.
 */
package com.beldavex.mobile.salons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Salon;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class SalonMapCallout extends LinearLayout {

    private final CheckBox checkBox;
    private final View disabledCheckboxView;
    private final View rootView;
    private final CircleImageView logoView;

    private final TextView nameView;

    private final HalfRatingView ratingView;

    private final TextView addressView;

    private final TextView suburbView;

    private Salon salon;

    public SalonMapCallout(Context context) {
        super(context);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below search that tree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_salon_map_callout, this, true);
        this.rootView = rootView.findViewById(R.id.root_view);
        this.rootView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSalonClick(salon);
            }

        });
        disabledCheckboxView = rootView.findViewById(R.id.checkbox_disabled);
        checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onSalonChecked(salon, isChecked);
                }
            }

        });
        logoView = (CircleImageView) rootView.findViewById(R.id.salon_logo);
        nameView = (TextView) rootView.findViewById(R.id.salon_name);
        addressView = (TextView) rootView.findViewById(R.id.salon_address);
        suburbView = (TextView) rootView.findViewById(R.id.salon_suburb);
        ratingView = (HalfRatingView) rootView.findViewById(R.id.salon_rating);
    }

    public void bind(Salon salon, boolean selectionEnabled, boolean selected) {
        // The salon is stored first, so that setChecked below, which fires the change listener
        // when the state changes, reports the new salon rather than the previous one.
        this.salon = salon;
        // The logo is requested as a square, with both sides set to the dp56 dimension in pixels.
        int logoSize = getResources().getDimensionPixelSize(R.dimen.dp56);
        Picasso.with(getContext())
                .load(ThumbnailUrls.buildPlainUrl(this.salon.getLogoUrl(), logoSize, logoSize))
                .into(logoView);
        nameView.setText(salon.getName());
        ratingView.setRating(salon.getRating(), salon.getRatingCount());
        addressView.setText(salon.getAddressOne());
        // With selection off, the checkbox is removed from layout and the logo's left margin is
        // zeroed to close the gap. With selection on, the disabled placeholder is hidden instead.
        if (!selectionEnabled) {
            checkBox.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoView.getLayoutParams();
            params.leftMargin = 0;
            logoView.setLayoutParams(params);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selected);
            disabledCheckboxView.setVisibility(View.GONE);
        }
        // Alpha and color filter are reset on every bind, so earlier changes to these views do not
        // carry over to a newly bound salon.
        rootView.setAlpha(1);
        logoView.setColorFilter(null);
        District district = CachedApi.getDistrict(this.salon.getDistrictId());
        // With no cached district, the suburb text is cleared.
        if (district != null)
            suburbView.setText(district.getName());
        else
            suburbView.setText(null);
    }

    private OnCalloutClickListener listener;

    public void setListener(OnCalloutClickListener listener) {
        this.listener = listener;
    }

    public interface OnCalloutClickListener {

        void onSalonClick(Salon salon);

        void onSalonChecked(Salon salon, boolean isChecked);

    }

}
