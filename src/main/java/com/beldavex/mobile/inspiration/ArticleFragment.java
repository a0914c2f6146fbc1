/*
 * Shows one inspiration article. ArticleLoadTask fetches it by id off the main thread, then fills
 * in the title, summary and hashtag, the section views, the instant-book service rows and up to
 * three related articles. The task writes the article field on a background thread; onPostExecute,
 * the click handlers and shareArticle read it afterwards on the main thread. Tapping a related
 * article does not open it here: the activity finishes with result code 6 and the chosen id. The
 * request button opens WeaveActivity, filtered by the selected region and the article's
 * merchandise category.
 */
package com.beldavex.mobile.inspiration;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Article;
import com.beldavex.mobile.model.Availability;
import com.beldavex.mobile.model.Banner;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.Service;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.beldavex.mobile.weave.ServiceView;
import com.beldavex.mobile.weave.WeaveActivity;
import com.segment.analytics.Properties;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends BaseFragment {
	private int articleId;
	private Article article;
	private TextView titleView;
	private TextView summaryView;
	private TextView hashtagView;
	private LinearLayout sectionsContainer;
	private LinearLayout instantBooksContainer;
	private TextView instantBookTitle;
	private LinearLayout moreArticlesContainer;
	private Button requestButton;
	/**
	 * A reference to the running load task; a new task is created each time onActivityCreated
	 * runs.
	 */
	private ArticleLoadTask loadTask;
	/**
	 * Makes the view event fire at most once for each fragment instance.
	 */
	private boolean viewTracked;

	public static Fragment newInstance(int articleId) {
		ArticleFragment articleFragment = new ArticleFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("ArticleId", articleId);

		articleFragment.setArguments(arguments);

		return articleFragment;
	}

	@Override
	protected Properties getAnalyticsProperties() {
		return article.getAnalyticsProperties();
	}

	@Override
	protected String getScreenName() {
		return "Inspiration";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view =  inflater.inflate(R.layout.fragment_inspiration_article, container, false);

		// progressView is inherited, not declared here; it points at the loading overlay that the
		// load task shows and hides.
		progressView = view.findViewById(R.id.loading_overlay);

		titleView = (TextView) view.findViewById(R.id.title);
		summaryView = (TextView) view.findViewById(R.id.summary);
		hashtagView = (TextView) view.findViewById(R.id.hashtag);
		sectionsContainer = (LinearLayout) view.findViewById(R.id.sections);
		instantBooksContainer = (LinearLayout) view.findViewById(R.id.instant_books);
		instantBookTitle = (TextView) view.findViewById(R.id.instant_book_title);
		requestButton = (Button) view.findViewById(R.id.request_button);
		requestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button does nothing until the article has loaded.
				if (article == null)
					return;
				try {
					// When the category is not in the cache, the tap opens nothing and tracks
					// nothing.
					Category category = CachedApi.getCategory(article.getMerchandiseCategoryId());
					if (category != null) {
						Intent intent = new Intent(getActivity(), WeaveActivity.class);

						JSONObject filters = new JSONObject();
						filters.put("RegionId", AppUtils.getSelectedRegion().getId());
						// The category id is added to the filters as a string, by concatenating it
						// with an empty string.
						filters.put("CategoryId", "" + category.getId());

						intent.putExtra("Filters", filters.toString());
						startActivity(intent);

						Properties properties = new Properties();

						// The article's properties go in first and the category's second, so the
						// category's value wins for any key present in both.
						properties.putAll(article.getAnalyticsProperties());
						properties.putAll(category.getProperties());

						trackEvent("Inspiration - Article - Find Appointment", properties);
					}
				} catch(JSONException e) {}
			}
		});
		moreArticlesContainer = (LinearLayout) view.findViewById(R.id.more_articles);

		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id is read here, before onActivityCreated starts the load that uses it.
		articleId = getArguments().getInt("ArticleId");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The share menu is offered before the article loads. shareArticle then does nothing while
		// the article field is still null.
		setHasOptionsMenu(true);

		// An AsyncTask instance can run only once, so each call builds a new task.
		loadTask = new ArticleFragment.ArticleLoadTask();
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.inspiration_article_options, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share item is handled here; every other item falls through to the base class.
		switch(item.getItemId()) {
			case R.id.menu_share: {
				shareArticle();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void shareArticle() {
		if (article == null)
			return;
		JSONObject branchObject = new JSONObject();
		try {
			branchObject.put("path", "inspiration");
			branchObject.put("article_id", "" + article.getId());
			// The $og_ keys give the shared link its preview title, description and image.
			branchObject.put("$og_title", article.getTitle());
			branchObject.put("$og_description", article.getSummary());
			branchObject.put("$og_image_url", article.getCropImage());
		} catch (JSONException e) {}

		// The event is tracked before the share sheet opens, so it counts taps rather than
		// completed shares.
		trackEvent("Inspiration - Article - Share", article.getAnalyticsProperties());

		// Branch builds a deep link from branchObject and shows a share sheet that lists five
		// preferred channels first; the callbacks do nothing.
		new Branch.ShareLinkBuilder(getActivity(), branchObject)
				.setSubject("Sharing")
				.addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
				.addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
				.addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
				.addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
				.addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
				.setMessage("Check out this inspiration from Glimmer!")
				.setDefaultURL("https://play.google.com/store/apps/details?id=com.example.glimmer")
				.setCallback(new Branch.BranchLinkShareListener() {
					@Override
					public void onShareLinkDialogLaunched() {}

					@Override
					public void onChannelSelected(String sharedChannel) {}

					@Override
					public void onLinkShareResponse(String id, String url, BranchError error) {}

					@Override
					public void onShareLinkDialogDismissed() {}
				})
				.shareLink();
	}

	/**
	 * Loads the article in doInBackground and renders it in onPostExecute; the Boolean result is
	 * true only when an article came back.
	 */
	class ArticleLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs on a background thread and relies on the host activity being a
				// BaseActivity.
				article = ((BaseActivity) getActivity()).getApiClient().getArticle(articleId);
				if (article != null) {
					// A type-0 article with no related list gets up to three other articles from
					// the full list, skipping itself. With ids 5, 7, 9, 11 and this article's id
					// 7, the list becomes 5, 9, 11.
					if (article.getTypeId() == 0 && article.getArticles().isEmpty()) {
						for(Article item : ((BaseActivity) getActivity()).getApiClient().getArticles()) {
							if (item.getId() != article.getId()) {
								article.getArticles().add(item);
								// The size is checked after each add, so the loop stops once
								// exactly three articles are in the list.
								if(article.getArticles().size() == 3)
									break;
							}
						}
					}

					return true;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				// isAdded skips rendering when the fragment was detached while the load was
				// running.
				if(isAdded() && success) {
					// Type-1 articles change the activity title to the guide string.
					if(article.getTypeId() == 1) {
						getActivity().setTitle(R.string.guide);
					}

					titleView.setText(article.getTitle());
					summaryView.setText(article.getSummary());
					hashtagView.setText(article.getHashtag());

					for(Banner section : article.getSections()) {
						ArticleSectionView sectionView = new ArticleSectionView(getActivity(), section, new ArticleSectionView.CtaListener() {
							public void onCtaClick(String url) {
								try {
									// The check is contains, not startsWith, so any URL that holds
									// the app scheme is routed to LaunchActivity as intent data;
									// all other URLs go to whichever app handles ACTION_VIEW.
									if(url.contains("beldavex://")) {
										Intent intent = new Intent(getActivity(), LaunchActivity.class);
										intent.setData(Uri.parse(url));
										startActivity(intent);
									} else {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(intent);
									}

									Properties properties = new Properties();

									properties.putAll(article.getAnalyticsProperties());
									properties.putValue("url", url);

									trackEvent("Inspiration - Article - CTA", properties);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}, getChildFragmentManager());

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);

						sectionsContainer.addView(sectionView, params);
					}

					if(!article.getAvailabilities().isEmpty()) {
						instantBookTitle.setText(article.getAvailabilityTitle());
						for (Service service : article.getAvailabilities()) {
							ServiceView serviceView = new ServiceView(getActivity(), service, false);
							serviceView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									Service service = ((ServiceView) view).getService();
									Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);

									// An availability id is passed only when the service has
									// availabilities, and then only the first one.
									if (service.hasAvailabilities()) {
										intent.putExtra("Availability_id", ((Availability) service.getAvailabilities().get(0)).getId());
									}

									intent.putExtra("ServiceId", service.getId());
									intent.putExtra("BlockSalon", false);

									startActivity(intent);

									Properties properties = new Properties();

									properties.putAll(article.getAnalyticsProperties());
									properties.putAll(service.getProperties());

									trackEvent("Inspiration - Article - Instant Book", properties);
								}
							});

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);

							instantBooksContainer.addView(serviceView, params);
						}
					} else {
						instantBooksContainer.setVisibility(View.GONE);
					}

					// Related articles are shown only for type-0 articles, matching the list that
					// doInBackground fills for that type.
					if(!article.getArticles().isEmpty() && article.getTypeId() == 0) {
						for(Article item : article.getArticles()) {
							MoreArticleView moreView = new MoreArticleView(getActivity(), item);
							moreView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									Article moreArticle = ((MoreArticleView) view).getArticle();

									Properties properties = new Properties();

									properties.putAll(article.getAnalyticsProperties());
									properties.putValue("selected_article_id", "" + moreArticle.getId());

									trackEvent("Inspiration - Article - More", properties);

									Intent data = new Intent();
									data.putExtra("ArticleId", moreArticle.getId());

									// Result code 6 carries the chosen article id back to whatever
									// started this activity, which then finishes.
									getActivity().setResult(6, data);
									getActivity().finish();
								}
							});

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);

							moreArticlesContainer.addView(moreView, params);
						}
					} else {
						moreArticlesContainer.setVisibility((View.GONE));
					}

					// A merchandise category id of 0 means there is no category to search, so the
					// find-appointment button is hidden.
					if (article.getMerchandiseCategoryId() == 0)
						requestButton.setVisibility(View.GONE);

					if (!viewTracked) {
						trackEvent("Inspiration - Article - View", article.getAnalyticsProperties());
						viewTracked = true;
					}
				}
			} catch(Exception e) {}
			finally {
				// The overlay is hidden whether rendering succeeded, was skipped or threw.
				hideProgress();
			}
		}
	}
}
