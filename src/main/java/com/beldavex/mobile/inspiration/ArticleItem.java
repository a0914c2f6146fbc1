/*
 * A FastAdapter list item that draws one article row in one of two shapes. Both a large lead
 * layout and a smaller sub layout live in the same row layout, and the isLead flag decides which
 * one is visible. The adapter calls getViewHolder and bindView, which hand off to createViewHolder
 * and bindViewHolder. Images load through Picasso at a pixel size taken from dimension resources,
 * with a quality value of 80.
 */
package com.beldavex.mobile.inspiration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Article;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArticleItem extends AbstractItem {
    /**
     * Used for dimension lookups and for Picasso.
     */
    private final Context context;
    private final Article article;
    /**
     * Fixed at construction; it picks the row shape on every bind.
     */
    private final boolean isLead;

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        // Holders for this item type come from getViewHolder, which always builds an
        // ArticleViewHolder, so the cast holds.
        bindViewHolder((ArticleViewHolder) holder, payloads);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createViewHolder(view);
    }

    public ArticleItem(Context context, Article article, boolean isLead) {
        this.context = context;
        this.article = article;
        this.isLead = isLead;
    }

    public ArticleItem.ArticleViewHolder createViewHolder(View view) {
        return new ArticleViewHolder(view);
    }

    @Override
    public int getType() {
        // The resource id doubles as the view type, so rows of this item share recycled holders.
        return R.id.inspiration_article_type;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.view_inspiration_article_row;
    }

    public void bindViewHolder(ArticleViewHolder holder, List<Object> payloads) {
        // Lets AbstractItem apply its own binding before the row contents are set.
        super.bindView(holder, payloads);

        if (isLead) {
            // Both layouts are toggled on every bind, because a recycled holder may last have
            // shown the other shape.
            holder.leadLayout.setVisibility(View.VISIBLE);
            holder.subLayout.setVisibility(View.GONE);

            holder.leadTitle.setText(article.getTitle());
            holder.leadSummary.setText(article.getSummary());
            holder.leadHashtag.setText(article.getHashtag());

            // An empty main image skips the load and clears whatever image a recycled holder
            // last showed.
            if (!TextUtils.isEmpty(article.getMainImage())) {
                // The target size comes from the dp360 and dp460 dimension resources, already
                // converted to pixels.
                int width = context.getResources().getDimensionPixelSize(R.dimen.dp360);
                int height = context.getResources().getDimensionPixelSize(R.dimen.dp460);

                Picasso.with(context)
                        .load(ThumbnailUrls.buildUrlWithQuality(article.getMainImage(), width, height, 80))
                        .into(holder.leadImage);
            } else {
                // Cancelling stops a load still pending for the holder's previous article, so it
                // cannot land after the image has been cleared.
                Picasso.with(context).cancelRequest(holder.leadImage);
                holder.leadImage.setImageDrawable(null);
            }
        } else {
            holder.leadLayout.setVisibility(View.GONE);
            holder.subLayout.setVisibility(View.VISIBLE);

            holder.subTitle.setText(article.getTitle());
            holder.subSummary.setText(article.getSummary());
            holder.subHashtag.setText(article.getHashtag());

            // Sub rows prefer the crop image, fall back to the main image, and clear the image
            // only when both are empty.
            if (!TextUtils.isEmpty(article.getCropImage())) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.dp360);
                int height = context.getResources().getDimensionPixelSize(R.dimen.dp240);

                Picasso.with(context)
                        .load(ThumbnailUrls.buildUrlWithQuality(article.getCropImage(), width, height, 80))
                        .into(holder.subImage);
            } else if(!TextUtils.isEmpty(article.getMainImage())) {
                // The fallback uses the same dp360 by dp240 size as the crop image, so both kinds
                // of image fill the same slot.
                int width = context.getResources().getDimensionPixelSize(R.dimen.dp360);
                int height = context.getResources().getDimensionPixelSize(R.dimen.dp240);

                Picasso.with(context)
                        .load(ThumbnailUrls.buildUrlWithQuality(article.getMainImage(), width, height, 80))
                        .into(holder.subImage);
            } else {
                Picasso.with(context).cancelRequest(holder.subImage);
                holder.subImage.setImageDrawable(null);
            }
        }
    }

    public Article getArticle() {
        return article;
    }

    /**
     * Caches the views of both layouts once, so that binding does not look them up again.
     */
    protected static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public View leadLayout;
        public TextView leadTitle;
        public TextView leadSummary;
        public TextView leadHashtag;
        public ImageView leadImage;

        public View subLayout;
        public TextView subTitle;
        public TextView subSummary;
        public TextView subHashtag;
        public ImageView subImage;

        public ArticleViewHolder(View view) {
            super(view);

            leadLayout = view.findViewById(R.id.lead_layout);
            leadTitle = (TextView) view.findViewById(R.id.lead_article_title);
            leadSummary = (TextView) view.findViewById(R.id.lead_article_summary);
            leadHashtag = (TextView) view.findViewById(R.id.lead_article_hashtag);
            leadImage = (ImageView) view.findViewById(R.id.lead_image);

            subLayout = view.findViewById(R.id.sub_layout);
            subTitle = (TextView) view.findViewById(R.id.sub_article_title);
            subSummary = (TextView) view.findViewById(R.id.sub_article_summary);
            subHashtag = (TextView) view.findViewById(R.id.sub_article_hashtag);
            subImage = (ImageView) view.findViewById(R.id.sub_image);
        }
    }
}
