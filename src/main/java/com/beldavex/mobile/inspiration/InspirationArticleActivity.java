/*
 * Hosts ArticleFragment for the article id given in the "ArticleId" extra, under a toolbar whose
 * up button finishes the activity. It also receives video events from YoutubeVideoFragment and
 * tracks them together with the article id and the hashtag.
 */
package com.beldavex.mobile.inspiration;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.segment.analytics.Properties;

public class InspirationArticleActivity extends BaseActivity implements YoutubeVideoFragment.VideoActionListener {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspiration_article);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// When the extra is missing, the id defaults to 0.
			transaction.add(R.id.fragment, ArticleFragment.newInstance(getIntent().getIntExtra("ArticleId", 0)));
			transaction.commit();
		}
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onVideoAndHashtag(String videoId, String hashtag) {
		Properties properties = new Properties();

		// The id is read from the intent again, so the event names the article this activity was
		// opened for.
		properties.putValue("article_id", getIntent().getIntExtra("ArticleId", 0));
		properties.putValue("hashtag", hashtag);
		properties.putValue("video_id", videoId);

		trackEvent("Inspiration - Article - Video", properties);
	}
}
