/*
 * Shows one service, identified by the ServiceId extra, by hosting a ServiceDetailFragment tagged
 * "Fragment", and adds toolbar actions to favourite and share it. The favourite state lives in
 * isFavorite: it is loaded from the bookmark list when the menu is created, flipped by
 * toggleFavorite, and both background tasks repaint the menu icon from it on the UI thread.
 * Sharing fetches the service again and opens a Branch share sheet with link data built from it.
 * Up first lets the fragment close a product detail before the activity finishes.
 */
package com.beldavex.mobile.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.R;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.FavoriteService;
import com.beldavex.mobile.model.Service;
import com.segment.analytics.Properties;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity {

	/**
	 * Kept from onCreateOptionsMenu so the background tasks can repaint the favourite icon later;
	 * it is null until the menu exists.
	 */
	private Menu menu;

	/**
	 * It is 0 when the ServiceId extra is absent.
	 */
	private int serviceId;
	private boolean isFavorite;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.service);

		try {
			fragmentManager = getSupportFragmentManager();

			Intent intent = getIntent();

			serviceId = intent.getIntExtra("ServiceId", 0);

			boolean blockSalon = intent.getBooleanExtra("BlockSalon", false);
			int availabilityId = intent.getIntExtra("Availability_id", 0);
			// When no Date extra is given, the current time is used.
			long date = intent.getLongExtra("Date", new Date().getTime());
			String filters = intent.getStringExtra("Filters");

			// This runs only on a fresh start. After recreation, the restored fragment keeps its
			// "Fragment" tag, so findFragmentByTag still finds it.
			if (savedInstanceState == null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragment, ServiceDetailFragment.newInstance(serviceId, availabilityId, blockSalon, filters, date), "Fragment");
				transaction.commit();
			}
		} catch (Exception ignored) { }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service_detail_options, menu);
		this.menu = menu;

		// The lookup runs each time the menu is created, and it only ever sets isFavorite to true,
		// never back to false.
		new AsyncTask<Void, Integer, Boolean>() {
			@Override protected Boolean doInBackground(Void... params) {
				return loadIsFavorite(params);
			}
			@Override protected void onPostExecute(Boolean result) {
				updateFavoriteIcon(result);
			}
			protected Boolean loadIsFavorite(Void... params) {
				try {
					List<FavoriteService> bookmarks = getApiClient().getBookmarks();
					for (FavoriteService fs : bookmarks) {
						// Stops at the first bookmark for this service. A null bookmark list or a
						// null service inside one would throw, because only ApiException is
						// caught.
						// Past appointments (type 1) come in the same list and are not favourites.
						if (fs.getTypeId() == 0 && fs.getService().getId() == serviceId) {
							isFavorite = true;
							break;
						}
					}
					// True means the list was read, even with no match; the icon then shows the
					// favorite drawable.
					return true;
				} catch (ApiException ignored) {}
				return false;
			}
			protected void updateFavoriteIcon(Boolean loadSuccessful) {
				if (loadSuccessful && ServiceDetailActivity.this.menu != null) {
					ServiceDetailActivity.this.menu.findItem(R.id.menu_favorite).setIcon(isFavorite ? R.drawable.unfavorite : R.drawable.favorite);
				}
			}
		}.execute();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// hideProductDetail returning true means the fragment used the up press to close
				// its product detail, so the activity stays open.
				ServiceDetailFragment fragment = (ServiceDetailFragment) fragmentManager.findFragmentByTag("Fragment");
				if (fragment != null) {
					if (fragment.hideProductDetail()) return true;
				}
				finish();
				// The closing screen slides down, and the screen underneath has no enter
				// animation.
				overridePendingTransition(0, R.anim.slide_down_decelerate);
				return true;
			case R.id.menu_favorite:
				toggleFavorite();
				return true;
			case R.id.menu_share:
				shareService();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void toggleFavorite() {
		new AsyncTask<Void, Integer, Void>() {

			public Service service; // for analytics
			protected Void toggleInBackground(Void... params) {
				CachedApi api = getApiClient();
				try {
					// The service is fetched only for analytics. If this fetch fails, the bookmark
					// is still changed, because the calls sit in separate trys.
					service = new Service(getApiClient().getService(serviceId).getJson());
				} catch (ApiException ignored) { }
				try {
					// isFavorite flips only when the API call returns normally; on ApiException it
					// keeps its value and the icon is repainted unchanged.
					if (isFavorite) {
						api.deleteBookmark(serviceId);
					} else {
						api.saveBookmark(serviceId);
					}
					isFavorite = !isFavorite;
				} catch (ApiException ignored) { }

				return null;
			}
			@Override protected Void doInBackground(Void... params) {
				return toggleInBackground(params);
			}
			@Override protected void onPostExecute(Void result) {
				updateFavoriteState(result);
			}
			// The icon is set before the analytics properties are built, so a failure there, such
			// as a null service after a failed fetch, loses only the event.
			protected void updateFavoriteState(Void result) {
				try {
					menu.findItem(R.id.menu_favorite).setIcon(isFavorite ? R.drawable.unfavorite : R.drawable.favorite);
					Properties props = new Properties();
					props.putAll(service.getProperties());
					props.putValue("is_favorite", isFavorite);
					trackEvent("Service - Favorite", props);
				} catch (Exception ignored) {
				}
			}
		}.execute();
	}

	private void shareService() {
		new AsyncTask<Void, Integer, Boolean>() {
			private Service service;
			@Override protected Boolean doInBackground(Void... params) {
				return loadService(params);
			}
			@Override protected void onPostExecute(Boolean result) {
				openShareSheet(result);
			}
			protected Boolean loadService(Void... params) {
				try {
					service = new Service(getApiClient().getService(serviceId).getJson());
					// False only when getService throws ApiException, and openShareSheet then does
					// nothing.
					return service != null;
				} catch (ApiException ignored) {}
				return false;
			}
			protected void openShareSheet(Boolean loadSuccessful) {
				if (loadSuccessful) {

					// The $og_ keys set the shared link's preview title, description and image;
					// path and service_id go along as link data, with the id sent as a string.
					JSONObject json = new JSONObject();
					try {
						json.put("path", "service");
						json.put("service_id", service.getId() + "");
						json.put("$og_title", service.getHeadline() + " " + getString(R.string.on_beldavex));
						json.put("$og_description", service.getDescription());
						json.put("$og_image_url", service.getListImage());
					} catch (JSONException e) {

					}
					trackEvent("Service - Share", service.getProperties());

					Branch.ShareLinkBuilder branchBuilder = new Branch.ShareLinkBuilder(ServiceDetailActivity.this, json)
							.setSubject("Sharing")
							.addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
							.addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
							.addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
							.addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
							.addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
							.setMessage("Check out this service from Glamly!")
							.setDefaultURL("https://play.google.com/store/apps/details?id=com.beldavex.mobile");
					// Every callback is empty, so nothing is done with the outcome of the share.
					branchBuilder.setCallback(new Branch.BranchLinkShareListener() {
						@Override public void onShareLinkDialogLaunched() {}
						@Override public void onShareLinkDialogDismissed() {}
						@Override public void onLinkShareResponse(String s, String s1, BranchError e) {}
						@Override public void onChannelSelected(String s) {}
					}).shareLink();
				}

			}
		}.execute();
	}
}
