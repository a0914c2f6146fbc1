/*
 * Binds one Extra product to a list row. The row layout and type id are fixed, and
 * ProductViewHolder caches the row's image and text views. Binding loads the main image as a dp64
 * square and the logo at dp64 by dp24, both at quality 100, then sets the name and size. The
 * overrides that take or return RecyclerView.w forward to the typed ProductViewHolder methods.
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
import com.g.b.u;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ProductItem extends com.mikepenz.a.c.a_2
{
    private final Context context;
    private final Extra product;


    @Override public void a(RecyclerView.w holder, List payloads)
    {
        // The cast relies on holders coming from a(View) below, which only ever creates
        // ProductViewHolder.
        a((ProductViewHolder) holder, payloads);
    }


    @Override public RecyclerView.w b(View view)
    {
        return a(view);
    }


    public ProductItem(Context activityContext, Extra extra)
    {
        super();
        context = activityContext;
        product = extra;
    }


    public ProductViewHolder a(View view)
    {
        return new ProductViewHolder(view);
    }


    public void a(ProductViewHolder holder, List<Object> payloads)
    {
        super.a(holder, payloads);

        String mainImageUrl = product.getMainImage();
        // An empty or null URL skips the load, and the image view is left as it was.
        if (!TextUtils.isEmpty(mainImageUrl)) {
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.dp64);
            u.a(context).a(ThumbnailUrls.buildUrlWithQuality(mainImageUrl, imageSize, imageSize, 100)).a(holder.mainImage);
        }

        String logoUrl = product.getLogo();
        if (!TextUtils.isEmpty(logoUrl)) {
            int logoHeight = context.getResources().getDimensionPixelSize(R.dimen.dp24);
            int logoWidth = context.getResources().getDimensionPixelSize(R.dimen.dp64);
            u.a(context).a(ThumbnailUrls.buildUrlWithQuality(logoUrl, logoWidth, logoHeight, 100)).a(holder.logoImage);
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
    @Override public int a()
    {
        return R.id.product_item_type;
    }


    @Override public int b()
    {
        return R.layout.row_product_item;
    }


    protected static class ProductViewHolder extends RecyclerView.w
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
