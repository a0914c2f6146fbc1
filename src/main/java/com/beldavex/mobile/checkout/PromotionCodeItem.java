/*
 * Renders one voucher as a FastAdapter list row. The view holder looks up the row's child views
 * once, and each bind copies the voucher's selected state, thumbnail, name and discount into them.
 * Vouchers that are not applicable are drawn at half opacity, with a greyscale thumbnail and a
 * visible not-applicable label. Applicable ones reset all three, which matters because a recycled
 * row may still carry the dimmed look from an earlier bind.
 */
package com.beldavex.mobile.checkout;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldavex.mobile.PriceViewSimple;
import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Voucher;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PromotionCodeItem extends AbstractItem {

    private final Context context;
    private final Voucher promotionCode;

    public PromotionCodeItem(Context context, Voucher promotionCode) {
        this.context = context;
        this.promotionCode = promotionCode;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return newViewHolder(v);
    }

    public Voucher getPromotionCode() {
        return promotionCode;
    }

    @Override
    public int getType() {
        // Returns a resource id as the view type, so FastAdapter can tell rows of this kind apart
        // from other item kinds in the same list.
        return R.id.promotion_code_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_promotion_code_select;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        // Bridges the raw-typed library callback to the typed overload below. The cast relies on
        // the holder having come from getViewHolder.
        bindView((ViewHolder) holder, payloads);
    }

    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        holder.selectedButton.setChecked(promotionCode.isSelected());
        // Builds a thumbnail URL sized to the dp96 by dp48 dimensions converted to pixels, and
        // Picasso then loads it into the thumbnail asynchronously.
        Picasso.with(context).load(ThumbnailUrls.buildPlainUrl(promotionCode.getMainImage(), context.getResources().getDimensionPixelSize(R.dimen.dp96), context.getResources().getDimensionPixelSize(R.dimen.dp48))).into(holder.thumbnail);
        holder.nameText.setText(promotionCode.getName());
        holder.priceView.showPrice(promotionCode.getDiscountDollars(), 0, promotionCode.getCurrency());

        if (promotionCode.isApplicable()) {
            holder.root.setAlpha(1);
            holder.thumbnail.setColorFilter(null);
            holder.notApplicableText.setVisibility(View.GONE);
        } else {
            holder.root.setAlpha(0.5f);

            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 0 turns the colour matrix into a greyscale conversion.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.thumbnail.setColorFilter(filter);
            holder.notApplicableText.setVisibility(View.VISIBLE);
        }
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Caches the child view references found by id, so binding does not search the layout again
     * each time a row is reused.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public RadioButton selectedButton;
        public ImageView thumbnail;
        public PriceViewSimple priceView;
        public TextView notApplicableText;
        public TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            selectedButton = (RadioButton) itemView.findViewById(R.id.promo_selected);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

            nameText = (TextView) itemView.findViewById(R.id.name);
            notApplicableText = (TextView) itemView.findViewById(R.id.not_applicable);
            priceView = (PriceViewSimple) itemView.findViewById(R.id.discount);
        }
    }

}
