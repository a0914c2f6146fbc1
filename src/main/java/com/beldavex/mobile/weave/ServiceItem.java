/*
 * Renders one Service as a FastAdapter row: the salon logo, the headline, an extras badge, the
 * price range, the salon name and suburb, and either the bookable times or a refresh prompt.
 * Holders are reused across rows, so bind sets each view on every pass. For example, when there is
 * no logo URL it cancels any pending Picasso load and clears the image, so a recycled row does not
 * show the previous salon's logo. Any exception thrown while binding is caught and passed to
 * AppUtils.logException.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Service;
import com.squareup.picasso.Picasso;
import com.mikepenz.fastadapter.items.AbstractItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ServiceItem extends AbstractItem {

    private final Context context;
    private final Service service;

    protected static class ServiceViewHolder extends RecyclerView.ViewHolder {
        ImageView specialImageView;
        CircleImageView logoView;
        TextView headlineView;
        PriceView priceView;
        TextView salonNameView;
        TextView suburbView;
        TextView timeView;

        public ServiceViewHolder(View view) {
            super(view);

            logoView = view.findViewById(R.id.salon_logo);
            headlineView = view.findViewById(R.id.service_headline);

            specialImageView = view.findViewById(R.id.product_special_image);

            priceView = view.findViewById(R.id.service_price);
            salonNameView = view.findViewById(R.id.salon_name);
            suburbView = view.findViewById(R.id.salon_suburb);
            timeView = view.findViewById(R.id.appointment_time);
        }

    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createViewHolder(view);
    }

    public ServiceItem(Context context, Service Service) {
        this.context = context;
        this.service = Service;
    }

    public Service getService() {
        return service;
    }

    public ServiceViewHolder createViewHolder(View view) {
        return new ServiceViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        bind((ServiceViewHolder) holder, payloads);
    }

    public void bind(ServiceViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        try {
            // Without a service or a company, binding stops here and the holder's views keep
            // whatever an earlier bind put in them.
            if (service == null) {
                return;
            }
            if (service.getCompany() == null) {
                return;
            }
            if (!TextUtils.isEmpty(service.getCompany().getLogoUrl())) {
                // The dp60 dimension is converted to pixels and passed as both width and height,
                // so the logo thumbnail is requested as a square.
                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.dp60);

                String logoUrl = ThumbnailUrls.buildPlainUrl(service.getCompany().getLogoUrl(), iconSize, iconSize);
                Picasso.with(context).load(logoUrl).into(viewHolder.logoView);
            } else {
                // Cancelling first means a load started for this holder's earlier row cannot
                // finish into the view after it has been cleared.
                Picasso.with(context).cancelRequest(viewHolder.logoView);
                viewHolder.logoView.setImageDrawable(null);
            }

            viewHolder.headlineView.setText(service.getHeadline());

            // GONE rather than INVISIBLE, so the badge takes no space when the service has no
            // extras.
            viewHolder.specialImageView.setVisibility(service.hasExtras() ? View.VISIBLE : View.GONE);

            viewHolder.priceView.showPriceForRanges(service.getPrices(), service.getCurrency());

            viewHolder.salonNameView.setText(service.getCompany().getName());
            // A company without a district shows an empty suburb.
            viewHolder.suburbView.setText(service.getCompany().getDistrict() != null
                    ? service.getCompany().getDistrict().getName() : "");
            // Times carry the instant-booking icon and are each labelled in the service's own
            // zone.
            if (service.hasAvailabilities()) {
                viewHolder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weave_appointment_instant, 0, 0, 0);

                StringBuilder timesText = new StringBuilder();
                for (Availability availability : service.getAvailabilities()) {
                    // The separator is added only between labels, so three availabilities give "A
                    // B  C" with no leading spaces.
                    if (timesText.length() > 0) {
                        timesText.append("  ");
                    }
                    timesText.append(availability.getTimeLabel(service.getZoneId()));
                }
                viewHolder.timeView.setText(timesText.toString());
            } else {
                // With no availabilities, the row switches to the refresh icon and the
                // refresh_times text.
                viewHolder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weave_appointment_refresh, 0, 0, 0);
                viewHolder.timeView.setText(R.string.refresh_times);
            }
        } catch (Exception ex) {
            AppUtils.logException(context, ex);
        }
    }

    @Override
    public int getType() {
        return R.id.weave_service_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_weave_service;
    }
}
