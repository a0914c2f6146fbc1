/*
 * Represents one favourited service as a row in a FastAdapter-backed list. The item supplies its
 * layout, view type and view holder, and bindView fills the holder's views from the wrapped
 * Service and its company. getSectionType exposes the favourite type so a header adapter can group
 * rows under sticky headers. getService lets click handlers reach the underlying service. The
 * Context is kept for the item's lifetime to size and load the logo.
 */
package com.beldavex.mobile.service;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldavex.mobile.PriceView;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.reviews.HalfRatingView;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FavoriteServiceItem extends AbstractItem<FavoriteServiceItem, FavoriteServiceItem.FavoriteServiceViewHolder> {

    private final Context context;
    private Service service;

    public FavoriteServiceItem(Context context, Service service) {
        this.context = context;
        this.service = service;
    }

    // Section of the favorites list this item belongs to; used as the sticky header id
    public int getSectionType() {
        // The returned int becomes the sticky header id, so neighbouring rows with the same value
        // share one header.
        return this.service.getFavoriteTypeId();
    }

    @Override
    public int getType() {
        // FastAdapter uses this resource id as the RecyclerView view type, so all favourite rows
        // share recycled holders.
        return R.id.favorite_service_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_favorite_service;
    }

    @Override
    public FavoriteServiceViewHolder getViewHolder(View view) {
        return new FavoriteServiceViewHolder(view);
    }

    @Override
    public void bindView(FavoriteServiceViewHolder viewHolder, List<Object> list) {
        // Lets AbstractItem apply its own per-item state, such as selection, before the fields are
        // filled.
        super.bindView(viewHolder, list);
        // The logo is requested at exactly its display size in pixels; for example, 60dp on a 2x
        // density screen asks for a 120 by 120 thumbnail.
        int size = context.getResources().getDimensionPixelSize(R.dimen.dp60);
        String imageUrl = ThumbnailUrls.buildPlainUrl(service.getCompany().getLogoUrl(), size, size);
        Picasso.with(context).load(imageUrl).into(viewHolder.logo);

        viewHolder.headline.setText(service.getHeadline());
        viewHolder.companyName.setText(service.getCompany().getName());
        viewHolder.suburb.setText(service.getCompany().getDistrict().getName());
        viewHolder.rating.setRating(service.getCompany().getRating(), service.getCompany().getRatingCount());
        viewHolder.price.showPriceForRanges(service.getPrices(), service.getCurrency());
    }

    public Service getService() {
        return this.service;
    }

    protected static class FavoriteServiceViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView logo;
        public TextView headline, companyName, suburb;
        public HalfRatingView rating;
        public PriceView price;

        /**
         * Views are looked up once here, so each rebind only sets values instead of searching the
         * hierarchy again.
         */
        public FavoriteServiceViewHolder(View view) {
            super(view);
            logo = (CircleImageView) view.findViewById(R.id.company_logo);
            headline = (TextView) view.findViewById(R.id.service_headline);
            companyName = (TextView) view.findViewById(R.id.company_name);
            suburb = (TextView) view.findViewById(R.id.company_suburb);
            rating = (HalfRatingView) view.findViewById(R.id.company_rating);
            price = (PriceView) view.findViewById(R.id.service_price);

        }
    }


}
