/*
 * Binds one Extra product to a list row. The row layout and type id are fixed, and
 * ProductViewHolder caches the row's image and text views. Binding loads the main image as a dp64
 * square and the logo at dp64 by dp24, both at quality 100, then sets the name and size. The
 * overrides that take or return RecyclerView.ViewHolder forward to the typed ProductViewHolder methods.
 */
package com.beldavex.mobile.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Extra;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ProductItem extends AbstractItem
{
    private final Context context;
    private final Extra product;


    @Override public void bindView(RecyclerView.ViewHolder holder, List payloads)
    {
        // The cast relies on holders coming from createViewHolder(View) below, which only ever creates
        // ProductViewHolder.
        bind((ProductViewHolder) holder, payloads);
    }


    @Override public RecyclerView.ViewHolder getViewHolder(View view)
    {
        return createViewHolder(view);
    }


    public ProductItem(Context activityContext, Extra extra)
    {
        super();
        context = activityContext;
        product = extra;
    }


    public ProductViewHolder createViewHolder(View view)
    {
        return new ProductViewHolder(view);
    }


    public void bind(ProductViewHolder holder, List<Object> payloads)
    {
        super.bindView(holder, payloads);

        String mainImageUrl = product.getMainImage();
        // An empty or null URL skips the load, cancels any pending one and clears the image view.
        if (!TextUtils.isEmpty(mainImageUrl)) {
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.dp64);
            Picasso.with(context).load(ThumbnailUrls.buildUrlWithQuality(mainImageUrl, imageSize, imageSize, 100)).into(holder.mainImage);
        } else {
            Picasso.with(context).cancelRequest(holder.mainImage);
            holder.mainImage.setImageDrawable(null);
        }

        String logoUrl = product.getLogo();
        if (!TextUtils.isEmpty(logoUrl)) {
            int logoHeight = context.getResources().getDimensionPixelSize(R.dimen.dp24);
            int logoWidth = context.getResources().getDimensionPixelSize(R.dimen.dp64);
            Picasso.with(context).load(ThumbnailUrls.buildUrlWithQuality(logoUrl, logoWidth, logoHeight, 100)).into(holder.logoImage);
        } else {
            Picasso.with(context).cancelRequest(holder.logoImage);
            holder.logoImage.setImageDrawable(null);
        }

        holder.nameView.setText(product.getName());
        holder.sizeView.setText(product.getSize());
    }


    /**
     * Lets the list's click handler get back the product it returns as its result.
     */
    public Extra getProduct()
    {
        return product;
    }


    /**
     * The row type id comes from a resource id, so it is distinct from other resource ids.
     */
    @Override public int getType()
    {
        return R.id.product_item_type;
    }


    @Override public int getLayoutRes()
    {
        return R.layout.row_product_item;
    }


    protected static class ProductViewHolder extends RecyclerView.ViewHolder
    {
        public CircleImageView mainImage;
        public ImageView logoImage;
        public TextView nameView;
        public TextView sizeView;


        public ProductViewHolder(View view)
        {
            super(view);

            mainImage = (CircleImageView) view.findViewById(R.id.product_main_image);
            logoImage = (ImageView) view.findViewById(R.id.product_logo_image);
            nameView = (TextView) view.findViewById(R.id.product_name);
            sizeView = (TextView) view.findViewById(R.id.product_size);
        }
    }
}
