/*
 * Hosts the home screen: it adds HomeFragment on first creation and implements the navigation
 * callbacks that home modules use to open bookings, reviews, directions, the dialer, the dollars
 * screen and advertisement deeplinks. Intents at creation and in onNewIntent are checked for a
 * BookingId extra, a drawer-open flag and a push-notification flag. Each resume checks Play
 * Services, runs at most one UpdateCheckTask at a time, which compares the app version with the
 * server's before preloading reference data, and at most every four hours requests a location to
 * offer a region switch. Results with codes 128 or 129 and result 5 lead to the bookings screen.
 */
package com.beldavex.mobile.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.LaunchActivity;
import com.beldavex.mobile.NavigationDrawerActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.account.BeldavexDollarsActivity;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.booking.BookingDetailActivity;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.realtime.PusherManager;
import com.beldavex.mobile.inspiration.InspirationArticleActivity;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.model.Advertisement;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Country2;
import com.beldavex.mobile.model.SearchQuery;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.segment.analytics.Properties;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends NavigationDrawerActivity implements HomeModuleFragment.HomeNavigationListener {
	
	/**
	 * Set once the version check has been tried, so later resumes of this activity instance skip
	 * it and only refetch data.
	 */
	private boolean updateCheckDone;
	/**
	 * Non-null while a check is running; the task resets it to null when it finishes or is
	 * cancelled, which lets the next resume start another.
	 */
	private UpdateCheckTask updateTask;
	/**
	 * The app preferences file, used here for the LastLocationCheckMillis timestamp.
	 */
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(getString(R.string.app_preferences_file), MODE_PRIVATE);
		
		//Enable and layout
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setupNavigationDrawer();
		
		//Check for booking view
		if (getIntent().hasExtra("BookingId")) {
			Intent i = new Intent(this, BookingsActivity.class);
			// A missing id is sent as 0.
			i.putExtra("BookingId", getIntent().getIntExtra("BookingId", 0));
			startActivity(i);
			
			//Remove these extras
			getIntent().removeExtra("BookingId");
			// The extras are removed so that reading the same intent again does not reopen the
			// bookings screen.
			getIntent().removeExtra("IsViewBooking");
		}
		
		String userId = getSharedPreferences(getString(R.string.app_preferences_file), MODE_PRIVATE).getString(getString(R.string.app_preferences_api_user_id), "0");
		// Uses the stored API user id, or "0" when none is saved.
		Branch.getInstance().setIdentity(userId);
		
		//Open Drawer?
		Intent i = getIntent();
		if (i != null && i.getBooleanExtra("AutoMenu", false)) {
			drawerLayout.openDrawer(Gravity.START);
		}
		
		//Request location permission if not granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Request code 1 is the one matched in onRequestPermissionsResult. The request is
				// made only when the platform reports that no rationale needs to be shown.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
			}
		}
		
		//Fragment
		// HomeFragment is added only on first creation; a saved state restores the existing one.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment, HomeFragment.newInstance());
			transaction.commit();
		}
		
		//Pusher connection
		PusherManager.getInstance(this).connect();
		
		//Push notification?
		if (getIntent().getBooleanExtra("IsPushNotification", false)) {
			// The url value is always empty here; the message comes from the "Message" extra.
			trackEvent("Push Notification - Opened", new Properties()
					.putValue("message", getIntent().getStringExtra("Message"))
					.putValue("url", ""));
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because the checks below read getIntent(), which must now return
		// the new intent.
		setIntent(intent);
		
		//Process intent
		if (intent != null) {
			if (intent.getBooleanExtra("AutoMenu", false)) {
				drawerLayout.openDrawer(Gravity.START);
			}
			
			if (intent.getBooleanExtra("IsPushNotification", false)) {
				trackEvent("Push Notification - Opened", new Properties()
						.putValue("message", getIntent().getStringExtra("Message"))
						.putValue("url", ""));
			}
			
			//Check for booking view
			if (getIntent().hasExtra("BookingId")) {
				Intent tab = new Intent(this, BookingsActivity.class);
				tab.putExtra("BookingId", getIntent().getIntExtra("BookingId", 0));
				startActivity(tab);
				
				//Remove these extras
				getIntent().removeExtra("BookingId");
				getIntent().removeExtra("IsViewBooking");
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 is the location request from onCreate; granting takes no further
			// action here.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					// permission granted
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press reaches the default back handling.
		if (drawerLayout.isDrawerOpen(Gravity.START)) { //If menu is open
			drawerLayout.closeDrawer(Gravity.START); //Close it
		} else { //If menu is not open
			super.onBackPressed();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override protected void onDestroy() {
		// The session is saved before super.onDestroy runs.
		persistSession(this);
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Check Play Services are available
		checkPlayServices();
		
		//Check the app is up to date
		doNothing();
		// The null check means a resume during a running check starts no second task.
		if (updateTask == null) {
			updateTask = new UpdateCheckTask();
			updateTask.execute((Void) null);
		}
		
		//Update location (every 4 hours)
		if (System.currentTimeMillis() - preferences.getLong("LastLocationCheckMillis", 0) > 4 * 60 * 60 * 1000) {
			// The timestamp is written before the location is requested, so a request that gets no
			// location still waits four hours (4*60*60*1000 = 14,400,000 ms) before the next try.
			preferences.edit().putLong("LastLocationCheckMillis", System.currentTimeMillis()).apply();
			LocationTracker.getInstance(this).requestSingleLocation(new LocationTracker.LocationCallback() {
				@Override public void onLocation(final Location location) {
					new AsyncTask<Void, Void, Void>() {
						private Country2 country;
						
						@Override protected Void doInBackground(Void... params) {
							try {
								// The API failure leaves country null, so onPostExecute shows
								// nothing.
								country = getApiClient().getNearbyLocation(location);
							} catch (ApiException e) {
								country = null;
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
							try {
								if (country != null) {
									Customer profile = CachedApi.getCachedProfile();
									// The dialog appears only when the nearby country's id differs
									// from the cached profile's region id; with no cached profile
									// nothing is shown.
									if (profile != null && country.getId() != profile.getRegion().getId()) {
										// The order sets the indices used in onSelection: 0 use
										// the current country, 1 keep the home region, 2 make the
										// country home.
										List<String> choices = new ArrayList<>();
										choices.add(String.format(HomeActivity.this.getString(R.string.use_region), country.getName()));
										choices.add(String.format(HomeActivity.this.getString(R.string.use_home), profile.getRegion().getName()));
										choices.add(String.format(HomeActivity.this.getString(R.string.make_home), country.getName()));
										new MaterialDialog.Builder(HomeActivity.this)
												.cancelable(false)
												.title(String.format(HomeActivity.this.getString(R.string.you_are_in_region), country.getName()))
												.items(choices)
												.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
													@Override
													public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
														// Index 1 needs no action because the home region
														// stays selected. Index 2 also saves the region on
														// the server in the background, ignoring failures.
														switch (which) {
															case 0:
																AppUtils.setSelectedRegion(country);
																break;
															case 2:
																AppUtils.setSelectedRegion(country);
																new AsyncTask<Void, Void, Void>() {
																	@Override
																	protected Void doInBackground(Void... params) {
																		try {
																			getApiClient().setRegion(country.getId());
																		} catch (ApiException e) {
																			//Nothing
																		}
																		return null;
																	}
																}.execute();
														}
														// Returning true accepts the selection.
														return true;
													}
												})
												.positiveText(R.string.ok_upper)
												.show();
									}
								}
							} catch (Exception e) {
								//Nothing
							}
						}
					}.execute();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 128 and 129 are handled the same way: result code 5 with a "booking_id" extra
		// opens the bookings screen on that booking, using 0 if the extra is missing.
		switch (requestCode) {
			case 128: {
				if (resultCode == 5) {
					int bookingId = data.getIntExtra("booking_id", 0);
					Intent i = new Intent(this, BookingsActivity.class);
					i.putExtra("BookingId", bookingId);
					startActivity(i);
				}
				break;
			}
			case 129: {
				if (resultCode == 5) {
					int bookingId = data.getIntExtra("booking_id", 0);
					Intent i = new Intent(this, BookingsActivity.class);
					i.putExtra("BookingId", bookingId);
					startActivity(i);
				}
				break;
			}
			// 2016 is the request code passed to the Play Services error dialog in
			// checkPlayServices; its result is ignored.
			case 2016: {
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Clearing the API client's cache frees memory; later calls must load the data again.
		getApiClient().clearCache();
	}
	
	@Override public void openTab(int categoryId) {
		Intent weave = new Intent(this, WeaveActivity.class);
		JSONObject filters = new JSONObject();
		try {
			// The category id is stored as a string inside the Filters JSON passed to
			// WeaveActivity.
			filters.put("CategoryId", String.valueOf(categoryId));
		} catch (Exception e) {
			//Nothing
		}
		weave.putExtra("Filters", filters.toString());
		startActivity(weave);
	}
	
	@Override public void openBookingAt(Booking booking, int index) {
		Intent intent = new Intent(this, ReviewPopupActivity.class);
		intent.putExtra("Booking", booking.getJson().toString());
		// The index is passed as the "Rating" extra together with the booking's JSON.
		intent.putExtra("Rating", index);
		startActivity(intent);
	}
	
	@Override public void dial(String phoneNumber) {
		AppUtils.dialNumber(this, phoneNumber);
	}
	
	@Override
	public void openDirections(String placeName, double latitude, double longitude) {
		String label = placeName;
		String uriBegin = "geo:" + latitude + "," + longitude;
		String query = latitude + "," + longitude + "(" + label + ")";
		String encodedQuery = Uri.encode(query);
		// For place "Cafe" at 1.5, 2.5 this builds "geo:1.5,2.5?q=1.5%2C2.5(Cafe)", because
		// Uri.encode escapes the comma and leaves the parentheses unchanged.
		String uriString = uriBegin + "?q=" + encodedQuery;
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	@Override
	public void openBooking(Booking booking) {
		Intent bookingIntent = new Intent(this, BookingDetailActivity.class);
		bookingIntent.putExtra("BookingId", booking.getId());
		// The booking detail screen is told to hide its rebook button.
		bookingIntent.putExtra("ShowRebookButton", false);
		startActivity(bookingIntent);
	}
	
	@Override
	public void openChat() {
		// The chat callback opens the dollars screen.
		startActivity(new Intent(this, BeldavexDollarsActivity.class));
	}
	
	@Override
	public void openService(Advertisement advertisement) {
		Uri uri = Uri.parse(advertisement.getDeeplinkUrl());
		String host = uri.getHost();
		// getHost() returns null for a deeplink with no host; such links fall through.
		// Availability links need a non-empty filter_id; anything else falls through to
		// LaunchActivity.
		if ("availability".equalsIgnoreCase(host) && !TextUtils.isEmpty(uri.getQueryParameter("filter_id"))) {
			
			//Parse
			final String filterId = uri.getQueryParameter("filter_id");
			// The image parameter is optional; it becomes the HeroImageUrl extra only when
			// non-empty.
			final String imageUrl = uri.getQueryParameter("image");
			
			new AsyncTask<Void, Void, Boolean>() {
				private SearchQuery query;
				
				@Override protected Boolean doInBackground(Void... params) {
					try {
						// A filter_id that is not an integer throws here, so the task returns
						// false and nothing is opened.
						query = getApiClient().getFilter(Integer.parseInt(filterId));
						return true;
					} catch (Exception e) {
						return false;
					}
				}
				
				@Override
				protected void onPostExecute(Boolean aBoolean) {
					if (aBoolean) {
						try {
							Intent intent = new Intent(HomeActivity.this, WeaveActivity.class);
							// Context 2 and the fetched filter's JSON are passed to WeaveActivity.
							intent.putExtra("Context", 2);
							intent.putExtra("Filters", query.toJson().toString());
							if (!TextUtils.isEmpty(imageUrl)) {
								intent.putExtra("HeroImageUrl", imageUrl);
							}
							startActivity(intent);
						} catch (Exception e) {
							//Nothing
						}
					}
				}
			}.execute();
			
		} else if ("inspiration".equalsIgnoreCase(host) && !TextUtils.isEmpty(uri.getQueryParameter("article_id"))) {
			Intent article = new Intent(HomeActivity.this, InspirationArticleActivity.class);
			// An article_id that is not an integer is ignored.
			try {
				article.putExtra("ArticleId", Integer.parseInt(uri.getQueryParameter("article_id")));
				startActivity(article);
			} catch (NumberFormatException e) {
				//Nothing
			}
		} else {
			// Any other deeplink is handed to LaunchActivity with the full URI as its data.
			Intent intent = new Intent(HomeActivity.this, LaunchActivity.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}
	
	/**
	 * Runs the one-time version check, then preloads groups, countries and the region list through
	 * the cached API client. It returns false when an update is required or a call fails; the
	 * update dialog appears only for the first case.
	 */
	public class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
		private boolean updateRequired = false;
		
		@Override protected Boolean doInBackground(Void... params) {
			try {
				
				//Api Call
				CachedApi client = getApiClient();
				
				// updateCheckDone is shared with the activity, so only the first task for this
				// activity instance compares versions.
				if (!updateCheckDone) {
					try {
						//Check for App update
						JSONObject platformVersions = client.getVersionInfo();
						if (platformVersions != null) {
							JSONObject versions = platformVersions.optJSONObject("version");
							if (versions != null) {
								String currentVersion = versions.optString("android", "");
								if (!TextUtils.isEmpty(currentVersion)) {
									// The server's Android version and this app's versionName are
									// split on dots and compared part by part.
									String[] currentVersions = currentVersion.split("\\.");
									String[] thisVersion = HomeActivity.this.getPackageManager().getPackageInfo(HomeActivity.this.getPackageName(), 0).versionName.split("\\.");
									// The parts are compared only when both versions have the same
									// number of parts. For server "2.10.0" and app "2.9.5", the
									// first parts are equal and 10 > 9 at index 1 sets
									// updateRequired. If the app part is larger at an earlier
									// index, the loop stops with no update needed.
									if (currentVersions.length == thisVersion.length) {
										for (int i = 0; i < currentVersions.length; i++) {
											int thisInt = Integer.parseInt(thisVersion[i]);
											int currentInt = Integer.parseInt(currentVersions[i]);
											if (thisInt > currentInt) {
												break;
											} else if (currentInt > thisInt) {
												updateRequired = true;
												break;
											}
										}
									}
									// Returning false here skips the data preload below.
									if (updateRequired) {
										return false;
									}
								}
							}
						}
					} catch (Exception e) {
						//Nothing
					} finally {
						// A parse failure is swallowed, but the check is still marked done in
						// finally.
						updateCheckDone = true;
					}
				}
				
				//Fetch
				client.loadGroups();
				// The preload runs on every task, so each resume refreshes these lists.
				client.getCountries();
				client.getRegionList();
				
				//Success
				return true;
				
			} catch (ApiException e) {
				//Nothing
			} catch (Exception e) {
				AppUtils.logException(HomeActivity.this, e);
			}
			
			//Failed to update
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The dialog is shown only when the task failed because an update is required; a
				// failed API call alone shows nothing.
				if (!result && updateRequired) {
					MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(HomeActivity.this);
					dialogBuilder
							.title(getString(R.string.update_required))
							.content(R.string.updated_required_content)
							.cancelable(false)
							
							//Cancel
							.negativeText(R.string.cancel)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								// The dialog cannot be dismissed, so both buttons finish the
								// activity.
								@Override public void onClick(MaterialDialog dialog, DialogAction which) {
									finish();
								}
							})
							
							//Update
							.positiveText(R.string.update)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(MaterialDialog dialog, DialogAction which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// Opens the app's store listing through the market scheme
									// before finishing.
									intent.setData(Uri.parse("market://details?id=com.beldavex.mobile"));
									startActivity(intent);
									finish();
								}
							});
					dialogBuilder.show();
				}
				
			} finally {
				// Cleared in finally so the next onResume can start a new check even if showing
				// the dialog throws.
				updateTask = null;
			}
		}
		
		@Override
		protected void onCancelled() {
			updateTask = null;
		}
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. Other results return false and show a
	 * fix-it dialog only when the error can be resolved by the user.
	 */
	public boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				// Request code 2016 brings the dialog's result back to onActivityResult.
				ErrorDialogHelper.buildErrorDialog(this, result, 2016).show();
			}
			return false;
		}
		return true;
	}
	
	static class ErrorDialogHelper {
		/**
		 * Reads the title, message and positive button from the platform dialog's private alert
		 * controller by reflection and rebuilds them as a support-library AlertDialog. The
		 * button's click listener is the obj of its stored Message.
		 */
		private static Dialog buildErrorDialog(Activity activity, int code, int requestCode) {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			final Dialog dialog = googleAPI.getErrorDialog(activity, code, requestCode);
			try {
				// Each lookup throws NoSuchFieldException if the field is absent; the catch below
				// covers that case.
				final Field alertField = getPrivateField(AlertDialog.class, "mAlert");
				final Object alertController = alertField.get(dialog);
				final Class<?> alertClass = alertController.getClass();
				final Field titleField = getPrivateField(alertClass, "mTitle");
				final Field messageField = getPrivateField(alertClass, "mMessage");
				final Field buttonTextField = getPrivateField(alertClass, "mButtonPositiveText");
				final Field buttonMessageField = getPrivateField(alertClass, "mButtonPositiveMessage");
				final CharSequence title = (CharSequence) titleField.get(alertController);
				final CharSequence message = (CharSequence) messageField.get(alertController);
				final CharSequence buttonText = (CharSequence) buttonTextField.get(alertController);
				final Message buttonMessage = (Message) buttonMessageField.get(alertController);
				final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(buttonText, (DialogInterface.OnClickListener) buttonMessage.obj);
				return dialogBuilder.create();
			} catch (Throwable t) {
				/*
                * If anything failed about trying to reflect the internals of
                * the error dialog, just simply return the original error dialog
                * without any tweaking.
                */
				return dialog;
			}
		}
		
		/**
		 * Returns a private field, setting it to accessible if needed.
		 */
		private static Field getPrivateField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
			Field field = clazz.getDeclaredField(fieldName);
			// setAccessible allows reading a private field that would otherwise throw
			// IllegalAccessException.
			field.setAccessible(true);
			return field;
		}
	}
	
	private void doNothing() {
	}
}
