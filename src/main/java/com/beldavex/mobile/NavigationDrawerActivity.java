/*
 * Base activity that builds a navigation drawer and turns item taps into screen launches.
 * setupNavigationDrawer reads title and icon arrays into NavigationItem objects, whose ids the
 * adapter reports back. The click listener passes each id to openTab, which picks the target
 * activity and logs an event. Logout clears stored credentials and connected services, then
 * restarts at MainActivity. persistSession writes the static session fields to preferences, and a
 * hidden option shows a test-options dialog.
 */
package com.beldavex.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldavex.mobile.account.MyAccountActivity;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.checkout.CheckoutOxipayActivity;
import com.beldavex.mobile.realtime.PusherManager;
import com.beldavex.mobile.gifting.GiftingCheckoutActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.inspiration.InspirationActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.service.FavoritesActivity;
import com.beldavex.mobile.stylist.StylistsActivity;
import com.beldavex.mobile.support.AboutActivity;
import com.beldavex.mobile.support.BranchTestActivity;
import com.beldavex.mobile.support.ContactUsActivity;
import com.beldavex.mobile.weave.WeaveActivity;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;

import org.json.JSONObject;

public class NavigationDrawerActivity extends BaseActivity {

	/**
	 * Shared across the app through static access; nothing here assigns them, and persistSession
	 * only reads them.
	 */
	public static String userId;
	public static String userName;
	public static String apiKey;

	private String[] navigationTitles;
	private TypedArray navigationIcons;
	private ArrayList<NavigationItem> navigationItems;
	private NavigationDrawerAdapter navigationAdapter;

	protected DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Subclasses call this after setting a layout with the root and navigation_drawer ids, and
	 * before onPostCreate, which uses drawerToggle.
	 */
	public void setupNavigationDrawer() {
		navigationTitles = getResources().getStringArray(R.array.navigation_drawer_items);
		navigationIcons = getResources().obtainTypedArray(R.array.navigation_drawer_icons);
		drawerLayout = (DrawerLayout) findViewById(R.id.root);
		drawerList = (ListView) findViewById(R.id.navigation_drawer);



		navigationItems = new ArrayList<>();
		// The first argument is the id that openTab switches on, while list order and array index
		// decide display order. For example, the seventh row (index 6) has id 17 and opens
		// StylistsActivity.
		navigationItems.add(new NavigationItem(0, navigationTitles[0], navigationIcons.getResourceId(0, -1))); // Account
		navigationItems.add(new NavigationItem(2, navigationTitles[1], navigationIcons.getResourceId(1, -1))); // Bookings
		navigationItems.add(new NavigationItem(6, navigationTitles[2], navigationIcons.getResourceId(2, -1))); // Weave
		navigationItems.add(new NavigationItem(7, navigationTitles[3], navigationIcons.getResourceId(3, -1))); // Inspiration
		navigationItems.add(new NavigationItem(9, navigationTitles[4], navigationIcons.getResourceId(4, -1))); // Gifting
		navigationItems.add(new NavigationItem(10, navigationTitles[5], navigationIcons.getResourceId(5, -1))); // Salons
		navigationItems.add(new NavigationItem(17, navigationTitles[6], navigationIcons.getResourceId(6, -1))); // Stylists
		navigationItems.add(new NavigationItem(11, navigationTitles[7], navigationIcons.getResourceId(7, -1))); // Favorites
		navigationItems.add(new NavigationItem(13, navigationTitles[8], navigationIcons.getResourceId(8, -1))); // Help
		navigationItems.add(new NavigationItem(15, navigationTitles[9], navigationIcons.getResourceId(9, -1))); // About
		navigationItems.add(new NavigationItem(14, navigationTitles[10], navigationIcons.getResourceId(10, -1))); // Logout

		// Recycled only after every resource id has been read, because a TypedArray cannot be used
		// after recycling.
		navigationIcons.recycle();

		// The adapter's getItemId returns each item's id, so the click listener receives switch
		// keys rather than row positions.
		navigationAdapter = new NavigationDrawerAdapter(getApplicationContext(), navigationItems);
		
		drawerList.setAdapter(navigationAdapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// Both description strings are app_name, and the toggle ties the action bar home button to
		// the drawer.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
			
			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				trackEvent("Home - Menu");
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@SuppressLint("WrongConstant")
	private void openTab(int pPosition) {
		// A null intent means nothing is launched, as with case 16 (which opens a dialog) or an
		// unknown id. The drawer still closes either way.
		Intent intent = null;
		boolean openHomeFirst = true;
		
		switch (pPosition) {
		

		case 0:
			intent = new Intent(NavigationDrawerActivity.this, MyAccountActivity.class);
			trackEvent("Menu - Account");
			break;
		case 16:
			openChat();
			break;
		case 2:
			intent = new Intent(NavigationDrawerActivity.this, BookingsActivity.class);
			intent.putExtra("IsHistory", false);
			trackEvent("Menu - Bookings");
			break;
		case 6:
			try {
				intent = new Intent(NavigationDrawerActivity.this, WeaveActivity.class);
			} catch (Exception e) {
				break;
			}
			// The Filters extra is an empty JSON object, serialized as "{}".
			try {
				JSONObject data = new JSONObject();
				intent.putExtra("Filters", data.toString());
				trackEvent("Menu - Instant Book");
			} catch (Exception ignored) {
			}
			break;
		case 7:
			intent = new Intent(NavigationDrawerActivity.this, InspirationActivity.class);
			trackEvent("Menu - Inspiration");
			break;
		case 9:
			intent = new Intent(NavigationDrawerActivity.this, GiftingCheckoutActivity.class);
			trackEvent("Menu - Gifting");
			break;
		case 10:
			intent = new Intent(NavigationDrawerActivity.this, SalonsActivity.class);
			trackEvent("Menu - Salons");
			break;
		case 17:
			intent = new Intent(NavigationDrawerActivity.this, StylistsActivity.class);
			trackEvent("Menu - Stylists");
			break;
		case 11:
			intent = new Intent(NavigationDrawerActivity.this, FavoritesActivity.class);
			trackEvent("Menu - Favorites");
			break;
		case 13:
			intent = new Intent(NavigationDrawerActivity.this, ContactUsActivity.class);
			trackEvent("Menu - Help");
			break;
		case 14:
			//first log out of intercom
			Intercom.client().logout();
			// Logout clears the Intercom and Branch sessions, removes the three stored credential
			// keys, resets CachedApi, and disconnects Pusher before MainActivity starts.
			Branch.getInstance().logout();
			trackEvent("User - Logout");
			trackEvent("Menu - Logout");

			SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_preferences_file), MODE_PRIVATE).edit();
			editor.remove(getString(R.string.app_preferences_api_user_id));
			editor.remove(getString(R.string.app_preferences_api_user));
			editor.remove(getString(R.string.app_preferences_api_key));
			editor.apply();

			CachedApi.reset();
			PusherManager.getInstance(NavigationDrawerActivity.this).disconnect();

			intent = new Intent(this, MainActivity.class);
			// These three flags start MainActivity as the root of a fresh task. openHomeFirst is
			// false, so Home is not launched first.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			openHomeFirst = false;
			break;
		case 15:			
			intent = new Intent(NavigationDrawerActivity.this, AboutActivity.class);
			trackEvent("Menu - About");
			break;	
		default:
			break;
		}
		
		if (intent != null) {
			// For every id except logout, Home is launched as the root of a cleared task, and then
			// the chosen activity is launched after it.
			if (openHomeFirst) {
				Intent homeIntent = new Intent(NavigationDrawerActivity.this, HomeActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(homeIntent);
			}
			startActivity(intent);
		}
		
		drawerLayout.closeDrawers();
	}
	
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the row id, not its position, so reordering rows does not change which screen
			// opens.
			openTab((int) id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home-button taps to open or close the drawer; anything else goes to
		// the superclass.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the toggle icon with the drawer's restored state; it throws if
		// setupNavigationDrawer has not run.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards configuration changes so the toggle can refresh its icon.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The context only needs to be a BaseActivity if the live API client should be updated as
	 * well; any other context just saves the preferences. Every exception is swallowed, so a
	 * failed save is silent.
	 */
	public static void persistSession(Context context){
		try {
			// Nothing is saved when userId is null, even if the name or key is set.
			if (NavigationDrawerActivity.userId != null) {
				SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_preferences_file), MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(context.getString(R.string.app_preferences_api_user), NavigationDrawerActivity.userName);
				editor.putString(context.getString(R.string.app_preferences_api_user_id), NavigationDrawerActivity.userId);
				editor.putString(context.getString(R.string.app_preferences_api_key), NavigationDrawerActivity.apiKey);
				editor.apply();
				// Update the API client's user name and API key
				// so that it's picking it up too
				if (context instanceof BaseActivity) {
					BaseActivity BeldavexActivity = (BaseActivity) context;
					// Gives the live client the same name and key just stored, then clears its
					// cache.
					BeldavexActivity.getApiClient().setApiUser(NavigationDrawerActivity.userName);
					BeldavexActivity.getApiClient().setApiKey(NavigationDrawerActivity.apiKey);
					BeldavexActivity.getApiClient().clearCache();
				}
			}
		} catch(Exception ignored){}
	}

	/**
	 * Empty hooks that subclasses may override; the first runs before the test dialog opens, the
	 * second when it is cancelled.
	 */
	protected void onTestOptionsOpening() {}

	protected void onTestOptionsDismissed() {}

	private void openChat() {

		onTestOptionsOpening();
		// The session is saved before the dialog appears, so any activity picked from it can read
		// the stored preferences.
		persistSession(this);

		new MaterialDialog.Builder(this)
				.title("Test Options")
				.items(R.array.items)
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onTestOptionsDismissed();
					}
				})
				.itemsCallbackSingleChoice(1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						switch (which) {
							case 0: {
								Intent intentHome = new Intent(NavigationDrawerActivity.this, BranchTestActivity.class);
								startActivity(intentHome);
								break;
							}
							case 1: {
								Intent intentHome = new Intent(NavigationDrawerActivity.this, CheckoutOxipayActivity.class);
								startActivity(intentHome);
								break;
							}
							default:
								break;
						}
						// Returning true accepts the selection.
						return true;
					}
				})
				.positiveText(R.string.ok)
				.show();
	}

}
