/*
 * Draws a compact row for a related article: a small thumbnail and the title. It keeps the Article
 * so that click handlers can read it back through getArticle. The image uses the crop image when
 * there is one and the main image otherwise.
 */
package com.beldavex.mobile.inspiration;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Article;
import com.squareup.picasso.Picasso;

public class MoreArticleView extends LinearLayout {
	private ImageView imageView;
	private TextView titleView;
	private Article article;

	public MoreArticleView(Context context, Article article) {
		super(context);

		bindArticle(context, article);
	}

	private void bindArticle(Context context, Article article) {
		try {
			this.article = article;

			View contentView = LayoutInflater.from(context)
					.inflate(R.layout.view_inspiration_article_more, this, true);

			imageView = (ImageView) contentView.findViewById(R.id.more_image);
			titleView = (TextView) contentView.findViewById(R.id.more_title);

			// The thumbnail size comes from the dp90 and dp60 dimension resources, in pixels.
			int imageWidth = getResources().getDimensionPixelSize(R.dimen.dp90);
			int imageHeight = getResources().getDimensionPixelSize(R.dimen.dp60);

			Picasso.with(context)
					.load(ThumbnailUrls.buildPlainUrl(TextUtils.isEmpty(this.article.getCropImage()) ? this.article.getMainImage() : this.article.getCropImage(), imageWidth, imageHeight))
					.into(imageView);

			titleView.setText(this.article.getTitle());
		} catch(Exception e) {
			// If any step fails, the trace is printed and the row may be left partly bound.
			e.printStackTrace();
		}
	}

	public Article getArticle() {
		return article;
	}
}
