/*
 * Drives the app's home screen. onCreateView inflates the layout and wires the hero, promo banner,
 * navigation tiles, chat button and appointment button; onActivityCreated loads the hero image and
 * possibly the promo. Each onResume and each EmptyState event starts HomeDataLoadTask unless one
 * is already running. The task fetches the profile, identifies the user with Intercom and Segment,
 * and fetches the pending module data. Back on the main thread it shows the VIP and balance
 * ribbons when they apply, swaps in the module fragment that matches the data's type, and may open
 * the VIP walkthrough. onResume and onPause pair the EventBus registration and the Intercom
 * unread-count listener that keeps the chat badge current.
 */
package com.beldavex.mobile.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavex.mobile.R;
import com.beldavex.mobile.account.VipStatusActivity;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.AppUtils;
import com.beldavex.mobile.CachedApi;
import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.BaseFragment;
import com.beldavex.mobile.Wrappers;
import com.beldavex.mobile.realtime.PusherManager;
import com.beldavex.mobile.image.ThumbnailUrls;
import com.beldavex.mobile.inspiration.InspirationActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.service.FavoritesActivity;
import com.beldavex.mobile.support.ContactUsActivity;
import com.beldavex.mobile.walkthrough.VipWalkthroughActivity;
import com.beldavex.mobile.weave.SelectGroupActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.squareup.picasso.Picasso;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import de.greenrobot.event.EventBus;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.identity.Registration;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements UnreadConversationCountListener {

	/**
	 * Shares the fragment's user, moduleData and loadTask fields. The background step fills user
	 * and moduleData; the main-thread steps read them and clear loadTask so another load can
	 * start.
	 */
	class HomeDataLoadTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			
			// Shows the loading overlay before the background work begins.
			showProgress();
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				
				//Get profile to check account status
				user = ((BaseActivity) getActivity()).getApiClient().getProfile();
				if (user != null) {
					
					//Current user received, update analytics
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
					// Whole days since the account was created, truncated at 86400000 ms per day;
					// an account created 36 hours ago gives 1.
					int accountAge = (int) ((System.currentTimeMillis() - user.getCreatedAt()) / 86400000);
					
					//Identify with intercom
					Registration registration = Registration.create().withUserId("" + user.getId());
					Intercom.client().registerIdentifiedUser(registration);
					
					//Identify with Segment
					Traits traits = new Traits()
						.putFirstName(user.getFirstName())
						.putLastName(user.getLastName())
						.putEmail(user.getUsername())
						.putValue("vip", user.isVip())
						.putValue("account_created", dateFormat.format(user.getCreatedAt()))
						.putValue("account_age", accountAge)
						.putValue("order_count", user.getOrderCount())
						.putValue("region_id", user.getRegion().getId())
						.putValue("region_name", user.getRegion().getName());
					Analytics.with(getActivity()).identify("" + user.getId(), traits, null);
					
				}
				
				//Get module data
				moduleData = ((BaseActivity) getActivity()).getApiClient().getPendingInfo();
				
				// True only when getPendingInfo did not throw; user may still be null, and
				// onDataLoaded then fails on isVip and skips the module.
				return true;
				
			} catch (Exception ex) { }
			
			return false;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			onDataLoaded(result);
			
		}	
		
		@Override
		protected void onCancelled() {
			
			// Clearing the field lets onResume or an EmptyState event start a fresh load.
			loadTask = null;
			
		}
		
		protected void onDataLoaded(Boolean result) {
		
			try {
				
				//Make sure this is still on the screen
				if (isAdded()) {
					
					try {
						
						if (result) {
						
							//Data is loaded, Show ribbons
							if (user.isVip()) {
							
								vipRibbon.setVisibility(View.VISIBLE);
							
							}
							if (user.getTotalBalance() > 0) {
								
								fdRibbon.setVisibility(View.VISIBLE);
								// The cast drops the cents before formatting: a balance of 25.75
								// shows as "$25".
								fdRibbonValue.setText(String.format("$%d", (int) user.getTotalBalance()));
								
							}
												
							//Display module
							loadModule();
							
							//Show VIP walk through (if necessary)
							showVipWalkthroughIfNeeded();
							
						}
				
					} finally {
						
						// Hides the overlay whether the result was false or loading the module
						// threw, as long as the fragment is still added.
						hideProgress();
						
					}
					
				}
				
			} catch (Exception ex) { } finally {
				
				// The finally block runs on every path, so a failed or detached load does not
				// block the next one.
				loadTask = null;
				
			}
			
		}
		
	}
	
	/**
	 * Profile from the most recent load; onDataLoaded reads its VIP flag and balance.
	 */
	private Customer user;
	/**
	 * Pending-info response; loadModule reads its "module" object.
	 */
	private JSONObject moduleData;
	
	private SharedPreferences preferences;
	
	private ImageView heroImage;
	private View heroTouch;
	private View vipRibbon;
	private View fdRibbon;
	private TextView fdRibbonValue;
	
	private View promoLayout;
	private ImageView promoImage;
	private View promoCloseButton;
	
	private View categoriesTile;
	private View salonsTile;
	private View instantBookTile;
	private View inspirationTile;
	private View rebookTile;
	private View contactTile;
	
	private View chatButtonLayout;
	private View chatButton;
	private TextView chatUnreadCount;
	
	private Button findAppointmentButton;
	
	/**
	 * Non-null while a load task is running; onResume and onEvent only start a task when it is
	 * null.
	 */
	private HomeDataLoadTask loadTask;
	
	/**
	 * Set once the walkthrough check completes, so the walkthrough is considered at most once per
	 * fragment instance, although data reloads on every resume.
	 */
	private boolean tutorialsChecked;

	public static Fragment newInstance() {

		HomeFragment fragment = new HomeFragment();

		return fragment;
		
	}

	@Override
	protected String getScreenName() { return "Home"; }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Shared by the promo close handler, showQCardPromo and the walkthrough check.
		preferences = getActivity().getSharedPreferences(getString(R.string.app_preferences_file), 
				Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_home, container, false);

		progressView = view.findViewById(R.id.loading_overlay);
		
		promoLayout = view.findViewById(R.id.promo_layout);
		promoLayout.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View view) {
				
					trackEvent("Home - QCard Promo Tapped");
					
				}

			}
		);
		promoImage = (ImageView) view.findViewById(R.id.promo_image);
		promoCloseButton = view.findViewById(R.id.promo_close_button);
		promoCloseButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View view) {
				
					// showQCardPromo only checks that this key exists, so after a close the banner
					// stays hidden on later visits.
					promoLayout.setVisibility(View.GONE);
					
					//Remember that the promo was closed
					preferences.edit().putBoolean("DidHideQCardPromo1", true).apply();
				
					trackEvent("Home - QCard Promo Closed");
						
				}

			}
		);
		
		heroImage = (ImageView) view.findViewById(R.id.hero_image);
		// Sizing needs the laid-out image height, so this waits for the first global layout and
		// removes itself so it runs once.
		heroImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
				@Override
				public void onGlobalLayout() {
				
					heroImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					// Layout happens after onCreateView has assigned heroTouch, chatButtonLayout
					// and chatButton further down. For example, a 400 px image and a 60 px chat
					// button give a 398 px touch area and a top margin of 398 - 30 = 368.
					int heroHeight = heroImage.getHeight() - 2;
						
					//Set touch area same height as image
					LinearLayout.LayoutParams heroTouchParams = (LinearLayout.LayoutParams) heroTouch.getLayoutParams();
					heroTouchParams.height = heroHeight;
					heroTouch.setLayoutParams(heroTouchParams);
						
					//Set the chat button layout relative to the image 
					RelativeLayout.LayoutParams chatButtonL = (RelativeLayout.LayoutParams) chatButtonLayout.getLayoutParams();
					chatButtonL.topMargin = heroHeight - (int) ((chatButton.getHeight() / 2));
					chatButtonLayout.setLayoutParams(chatButtonL);
						
				}

			}
		);
		
		heroTouch = view.findViewById(R.id.hero_touch);
		vipRibbon = view.findViewById(R.id.vip_ribbon);
		fdRibbon = view.findViewById(R.id.fd_ribbon);
		fdRibbonValue = (TextView) view.findViewById(R.id.fd_ribbon_value);
		
		chatButtonLayout = view.findViewById(R.id.chat_button_layout);
		
		//Wire up membership status
		if (CachedApi.isMember()) {
			
			heroTouch.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(getActivity(), VipStatusActivity.class);
						startActivity(intent);	
							
					}

				}
			);
			
		}
		
		// Wire up tiles
		categoriesTile = view.findViewById(R.id.tile_categories);
		categoriesTile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				Intent intent = new Intent(getActivity(), SelectGroupActivity.class);
				// onActivityResult handles request code 138 and forwards the chosen category to
				// instant book.
				startActivityForResult(intent, 138);
				
				trackEvent("Home - Browse Categories");
					
			}

		});
		
		salonsTile = view.findViewById(R.id.tile_salons);
		salonsTile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();

				// Route to salons intent
				Intent salonsIntent = new Intent(activity, SalonsActivity.class);
				startActivity(salonsIntent);
				
				trackEvent("Home - Browse Salons");
					
			}

		});
		
		instantBookTile = view.findViewById(R.id.tile_instant_book);
		instantBookTile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
					
						FragmentActivity activity = getActivity();
	
						// Route to instant book intent
						Intent instantBookIntent = new Intent(activity, WeaveActivity.class);
						
						// Set filters
						JSONObject filters = new JSONObject();
						
						// An empty filter object "{}" opens instant book with no filter.
						instantBookIntent.putExtra("Filters", filters.toString());
						
						startActivity(instantBookIntent);
						
						trackEvent("Home - Instant Book");
					
					} catch (Exception ex) { }
					
				}

			});
		
		inspirationTile = view.findViewById(R.id.tile_inspiration);
		inspirationTile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentActivity activity = getActivity();

					// Route to inspiration intent
					Intent inspirationIntent = new Intent(activity, InspirationActivity.class);
					startActivity(inspirationIntent);
					
					trackEvent("Home - Inspiration");
						
				}

			});
		
		rebookTile = view.findViewById(R.id.tile_rebook);
		rebookTile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentActivity activity = getActivity();

					// Route to Favorites intent in rebook mode
					Intent favoritesIntent = new Intent(activity, FavoritesActivity.class);
					favoritesIntent.putExtra("IsRebook", true);
					startActivity(favoritesIntent);
					
					trackEvent("Home - Rebook");
						
				}

			});
		
		contactTile = view.findViewById(R.id.tile_contact);
		contactTile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentActivity activity = getActivity();

					// Route to contact us intent
					Intent contactUsIntent = new Intent(activity, ContactUsActivity.class);
					startActivity(contactUsIntent);
					
					trackEvent("Home - Help");
						
				}

			});
		
		chatButton = view.findViewById(R.id.chat_button);
		chatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
									
						// Assumes the host is a HomeActivity. The try keeps the chat tap tracked
						// below even if the cast or call throws.
						HomeActivity activity = (HomeActivity) getActivity();
						activity.showIntercomMessenger();
					
					} catch (Exception ex) { }
					
					trackEvent("Home - Chat");
						
				}

			});
		
		chatUnreadCount = (TextView) view.findViewById(R.id.chat_unread_count);
		
		// Wire up book appointment button
		findAppointmentButton = (Button) view.findViewById(R.id.find_appointment_button);
		findAppointmentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Route to instant book intent
					Intent instantBookIntent = new Intent(getActivity(), WeaveActivity.class);
					
					// Set filters
					JSONObject filters = new JSONObject();
					
					instantBookIntent.putExtra("Filters", filters.toString());
					
					startActivity(instantBookIntent);
						
					trackEvent("Home - Request Appointment");
						
				}

			});
		
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {  

		super.onActivityCreated(savedInstanceState);
		
		//Load hero
		android.util.DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		String plainImageUrl = "https://cdn.beautyapp.example/images/hero-android.png";
		// Sizes the hero to the screen width, with a height of 0.46 of it; for example, 1080 px
		// wide gives 1080 x 496 (496.8 truncated).
		String url = ThumbnailUrls.buildPlainUrl(plainImageUrl, displayMetrics.widthPixels, 
				(int) ((float) displayMetrics.widthPixels * 0.46f));
		Picasso.with(getActivity()).load(url).placeholder(R.drawable.hero_placeholder).into(heroImage);
		
		//Show promo (if necessary)
		showQCardPromo();
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		
			case 138:
				
				if (resultCode == Activity.RESULT_OK) {
					
					try {
						
						JSONObject filters = new JSONObject();
						
						// Without a "CategoryId" extra the filters stay empty, the same as the
						// instant book tile.
						if (data.hasExtra("CategoryId")) {
								
							filters.put("CategoryId", data.getStringExtra("CategoryId"));
						
						}
						
						Intent intent = new Intent(getActivity(), WeaveActivity.class);
						intent.putExtra("Filters", filters.toString());
						
						startActivity(intent);
						
					} catch (JSONException e) { }
					
				}
					
				break;
			
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//Start progress immediately
		showProgressImmediately();

		// Load data
		if (loadTask == null) {
		
			loadTask = new HomeDataLoadTask();
			loadTask.execute();
				
		}
		
		//Subscribe to events
		EventBus.getDefault().register(this);
		
		//Make sure Pusher is connected
		PusherManager pusherManager = PusherManager.getInstance(getActivity());
		// Connects the shared PusherManager only when it is not already connected.
		if (!pusherManager.isConnected()) { pusherManager.connect(); }
		
		//Update un-read message count
		int unreadCount = Intercom.client().getUnreadConversationCount();
		if (unreadCount > 0) {
		
			chatUnreadCount.setVisibility(View.VISIBLE);
			chatUnreadCount.setText("" + unreadCount);
			
		} else {
			
			chatUnreadCount.setVisibility(View.GONE);
			
		}

		Intercom.client().addUnreadConversationCountListener(this);
		
		//Update analytics
		trackEvent("Home - View");
		
	}

	@Override
	public void onPause() {

		// Stop listening for unread changes
		Intercom.client().removeUnreadConversationCountListener(this);

		//Stop listening for events
		EventBus.getDefault().unregister(this);

		super.onPause();

	}

	/**
	 * EventBus delivers Wrappers.EmptyState here while the fragment is registered; it triggers a
	 * reload unless one is in progress.
	 */
	public void onEvent(Wrappers.EmptyState emptyState) {
		
		if (loadTask == null) {
		
			loadTask = new HomeDataLoadTask();
			loadTask.execute();
				
		}
		
	}

	@Override
	public void onCountUpdate(int count) {

		// Update un-read message count
		if (count > 0) {

			chatUnreadCount.setVisibility(View.VISIBLE);
			chatUnreadCount.setText("" + count);

		} else {

			chatUnreadCount.setVisibility(View.GONE);

		}

	}
	
	private void showVipWalkthroughIfNeeded() {
		
		try {
			
			if (tutorialsChecked) { return; }
		
			// The preference holds a JSON array of entries with "Tutorial" and "Date" keys; the
			// default "[]" means none are recorded.
			JSONArray tutorials = new JSONArray(preferences
					.getString("Tutorials", "[]"));
        
			long date = 0;
			// The last entry named "Vip" (ignoring case) sets date; with no such entry, date stays
			// 0.
			for (int x = 0; x < tutorials.length(); x++) {
				
				JSONObject tutorial = tutorials.getJSONObject(x);
	            String name = tutorial.getString("Tutorial");
	            if (name.equalsIgnoreCase("Vip")) {
	            	
	            	date = tutorial.getLong("Date");
	            	
	            }
			}
			
			// A member sees the walkthrough only when no non-zero Vip date is recorded.
			if (CachedApi.isMember() && date == 0) {
			
				//Show VIP walkthrough
				startActivity(new Intent(getActivity(), VipWalkthroughActivity.class));
				
			}
			
			// Set whether or not the walkthrough opened. An exception above leaves it false, so
			// the check repeats on the next successful load.
			tutorialsChecked = true;
		
        } catch (Exception ex) { }
		
	}
	
	private void loadModule() {
		
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		
		// Without moduleData or its "module" object the type stays "default"; a module with no
		// "type" gives "". Both reach the DefaultModuleFragment branch.
		String type = "default";
		JSONObject moduleData = null;
		
		if (this.moduleData != null) {
		
			moduleData = this.moduleData.optJSONObject("module");
			if (moduleData != null) {
				
				type = moduleData.optString("type", "");
				
			}
			
		}
		
		// Matching ignores case, so "Booking" also selects the booking module; "advertisement"
		// maps to CreditsModuleFragment.
		if (type.equalsIgnoreCase("advertisement")) {
			
			transaction.replace(R.id.module, CreditsModuleFragment.newInstance(moduleData));
			
		} else if (type.equalsIgnoreCase("booking")) {
			
			transaction.replace(R.id.module, BookingModuleFragment.newInstance(moduleData));
			
		} else if (type.equalsIgnoreCase("review")) {
			
			transaction.replace(R.id.module, ReviewModuleFragment.newInstance(moduleData));
			
		} else { //Default
			
			// replace swaps out whichever module fills R.id.module, so each successful load
			// rebuilds it.
			transaction.replace(R.id.module, DefaultModuleFragment.newInstance(moduleData));
			
		}
		
		transaction.commit();
		
	}
	
	private void showQCardPromo() {
		
		// Needs AppUtils.loaded to be true and no stored close flag; otherwise the promo layout's
		// visibility is left as it was.
		if (!AppUtils.loaded || preferences.contains("DidHideQCardPromo1")) { return; }
		
		//Show promo banner
		android.util.DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		String plainImageUrl = "https://cdn.beautyapp.example/images/qcard/android/q_card_promo_home.png";
		// Sizes the banner to the screen width with a height of 0.875 of it; for example, 1080 px
		// wide gives 1080 x 945.
		String url = ThumbnailUrls.buildPlainUrl(plainImageUrl, displayMetrics.widthPixels, 
				(int) ((float) displayMetrics.widthPixels * 0.875f));
		Picasso.with(getActivity()).load(url).into(promoImage);
		promoLayout.setVisibility(View.VISIBLE);
		
	}

}
