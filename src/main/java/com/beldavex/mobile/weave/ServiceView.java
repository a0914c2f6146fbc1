/*
 * Builds the same service row as a standalone LinearLayout that is filled once at construction
 * rather than through an adapter. init inflates row_weave_service into this view, then sets the
 * logo, headline, price, salon name, suburb and time text. With multiple set, every availability
 * time is joined into the time view; otherwise only the first availability's display text is
 * shown. Times are formatted in the company's zone. The view is never bound again, so later
 * changes to the service are not shown.
 */
package com.beldavex.mobile.weave;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Service;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.threeten.bp.ZoneId;

public class ServiceView extends LinearLayout {

    private final Context context;
    private final Service service;
    /**
     * Chooses between listing every availability time and showing only the first availability's
     * fuller display text.
     */
    private final boolean multiple;
    private final boolean showSeparator;
    private CircleImageView logoView;
    private TextView headlineView;
    private PriceView priceView;
    private TextView salonNameView;
    private TextView suburbView;
    private TextView timeView;

    public ServiceView(Context context, Service Service, boolean multiple) {
        super(context);

        this.context = context;
        this.service = Service;
        this.multiple = multiple;
        this.showSeparator = true;

        // init reads context, service and multiple, so it must run after they are assigned.
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set, the row's children become children of this layout and the
        // returned view is this layout itself, so the lookups below search it.
        View view = inflater.inflate(R.layout.row_weave_service, this, true);

        logoView = view.findViewById(R.id.salon_logo);
        headlineView = view.findViewById(R.id.service_headline);
        priceView = view.findViewById(R.id.service_price);
        salonNameView = view.findViewById(R.id.salon_name);
        suburbView = view.findViewById(R.id.salon_suburb);
        timeView = view.findViewById(R.id.appointment_time);

        // The view is new, so no cleanup is needed when there is no logo URL.
        if (!TextUtils.isEmpty(service.getCompany().getLogoUrl())) {
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.dp60);
            String logoUrl = ThumbnailUrls.buildPlainUrl(service.getCompany().getLogoUrl(), iconSize, iconSize);
            Picasso.with(context).load(logoUrl).into(logoView);
        }

        headlineView.setText(service.getHeadline());

        priceView.showPriceForRanges(service.getPrices(), service.getCurrency());

        salonNameView.setText(service.getCompany().getName());
        suburbView.setText(service.getCompany().getDistrict().getName());

        // The zone comes from the company, and both the joined labels and the single display text
        // use it.
        ZoneId zoneId = service.getCompany().getZoneId();
        if (service.hasAvailabilities()) {
            timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weave_appointment_instant, 0, 0, 0);
            if (multiple) {
                StringBuilder timesText = new StringBuilder();
                for (Availability availability : service.getAvailabilities()) {
                    if (timesText.length() > 0) {
                        // Two spaces go only between labels, never before the first one.
                        timesText.append("  ");
                    }
                    timesText.append(availability.getTimeLabel(zoneId));
                }
                timeView.setText(timesText.toString());
            } else {
                // Single mode shows just the first availability, formatted with getDisplayText,
                // which also takes the context.
                Availability availability = service.getAvailabilities().get(0);
                timeView.setText(availability.getDisplayText(context, zoneId));
            }
        } else {
            // Without availabilities, the refresh icon and text stand in for times.
            timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weave_appointment_refresh, 0, 0, 0);
            timeView.setText(R.string.refresh_times);
        }

        if (!showSeparator) {
            view.findViewById(R.id.separator).setVisibility(View.GONE);
        }
    }

    public Service getService() {
        return service;
    }
}
