/*
 * A list row showing one header image whose requested size follows the screen width.
 * HeroViewHolder finds the ImageView once, and binding only builds the image URL and passes it on
 * with that view.
 */
package com.beldavex.mobile.instantbook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HeroItem extends AbstractItem<HeroItem, HeroItem.HeroViewHolder> {

    private final Context context;
    private final String imageUrl;

    public HeroItem(Context context, String imageUrl) {
        this.context = context;
        this.imageUrl = imageUrl;
    }

    @Override
    public HeroViewHolder getViewHolder(View v) {
        return new HeroViewHolder(v);
    }

    @Override
    public void bindView(HeroViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        // Example: a 1080 px wide screen gives a height of (int)(1080 × 0.533) = (int)575.64 =
        // 575, because the cast truncates rather than rounds.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int height = (int)(screenWidth * 0.533F);

        // This uses quality 85, where advertisement pages use 80, and the URL goes with
        // holder.heroImage through the Picasso call chain.
        Picasso.with(context)
               .load(ThumbnailUrls.buildUrlWithQuality(imageUrl, screenWidth, height, 85))
               .into(holder.heroImage);
    }

    @Override
    public int getType() {
        return R.id.instant_book_hero_image_header_type;
    }

    @Override
    public int getLayoutRes() {
        // The layout must contain R.id.hero_image, because HeroViewHolder looks that view up.
        return R.layout.view_instant_book_hero_header;
    }

    protected static class HeroViewHolder extends RecyclerView.ViewHolder {

        public final ImageView heroImage;

        public HeroViewHolder(View itemView) {
            super(itemView);

            this.heroImage = (ImageView) itemView.findViewById(R.id.hero_image);
        }
    }
}
