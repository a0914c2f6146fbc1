/*
 * Builds one article section: a YouTube video or an image at the top, then the title, the content
 * and an optional call-to-action link. With a YouTube id, the image is hidden and a video fragment
 * is added, through the given fragment manager, into a new FrameLayout inside the image_video
 * container. Without one, the first main-list image loads, or the image is hidden when that list
 * is empty. Tapping the call to action passes the section's CTA URL to the CtaListener.
 */
package com.beldavex.mobile.inspiration;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.model.Banner;
import com.squareup.picasso.Picasso;

import java.util.Random;

public class ArticleSectionView extends LinearLayout {
	private CtaListener listener;
	private ImageView imageView;
	private TextView titleView;
	private TextView contentView;
	private TextView ctaView;
	private Banner section;

	public ArticleSectionView(Context context, Banner section, CtaListener listener, FragmentManager fragmentManager) {
		super(context);
		
		bindSection(context, section, listener, fragmentManager);
	}

	private void bindSection(Context context, Banner section, CtaListener listener, FragmentManager fragmentManager) {
		this.section = section;
		this.listener = listener;

		View view = LayoutInflater.from(context)
				.inflate(R.layout.view_inspiration_article_section, this, true);

		imageView = (ImageView) view.findViewById(R.id.section_image);
		titleView = (TextView) view.findViewById(R.id.section_title);
		contentView = (TextView) view.findViewById(R.id.section_content);
		ctaView = (TextView) view.findViewById(R.id.section_cta);

		// A video takes precedence over the image whenever a YouTube id is present.
		if(!TextUtils.isEmpty(this.section.getYoutubeId())) {
			FrameLayout.LayoutParams params;
			imageView.setVisibility(GONE);

			FrameLayout videoView = new FrameLayout(context);
			// A fragment transaction needs a container id; a random id gives each section's video
			// container its own id among this view's children.
			videoView.setId(generateUniqueId());

			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			((FrameLayout) view.findViewById(R.id.image_video)).addView(videoView, params);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The hashtag comes from the banner's nested section object, not from the banner
			// itself.
			transaction.add(videoView.getId(), YoutubeVideoFragment.newInstance(this.section.getYoutubeId(), this.section.getSection().getHashtag()));
			// commit schedules the add for a later pass of the main thread rather than running it
			// at once.
			transaction.commit();
		} else if(!this.section.getMainList().isEmpty()) {
			int width = getResources().getDimensionPixelSize(R.dimen.dp360);
			int height = getResources().getDimensionPixelSize(R.dimen.dp192);

			Picasso.with(context)
					.load(ThumbnailUrls.buildUrlWithQuality(this.section.getMainList().get(0), width, height, 80))
					.into(imageView);
		} else {
			imageView.setVisibility(GONE);
		}

		titleView.setText(this.section.getTitle());
		contentView.setText(this.section.getContent());

		// The call to action is shown only when its label is non-empty; otherwise the view is
		// hidden.
		if(!TextUtils.isEmpty(this.section.getCtaLabel())) {
			ctaView.setText(this.section.getCtaLabel());
			ctaView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(ArticleSectionView.this.listener != null) {
						ArticleSectionView.this.listener.onCtaClick(ArticleSectionView.this.section.getCtaUrl());
					}
				}
			});
		} else {
			ctaView.setVisibility(GONE);
		}
	}

	/**
	 * Draws random ids in the range 1 to Integer.MAX_VALUE until one is not found among this view
	 * and its children, then returns it.
	 */
	private synchronized int generateUniqueId() {
		Random random = new Random();
		while (true) {
			int value = random.nextInt(Integer.MAX_VALUE) + 1; // +1 so we don't get zero...
			if (findViewById(value) == null) {
				return value;
			}
		}
	}

	/**
	 * Receives the section's CTA URL when the call to action is tapped.
	 */
	public interface CtaListener {
		void onCtaClick(String url);
	}
}
