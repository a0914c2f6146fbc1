/*
 * Turns an incoming link or referral payload into a URI on the app's own custom scheme, then opens
 * the matching screen with HomeActivity stacked beneath it. On first display, a logged-out user
 * gets the remote config loaded in the background and is sent to StartActivity for a result.
 * onStart reads the link either from a test extra or from the Branch session callback and stores
 * it in deepLink. When the user is logged in, prepareSession fetches reference data and the
 * profile, identifies the user to analytics and calls routeDeepLink. routeDeepLink picks an
 * activity by the URI host, sends the stack as a PendingIntent, and always clears deepLink
 * afterwards.
 */
package com.beldavex.mobile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;

import com.beldavex.mobile.account.MyAccountActivity;
import com.beldavex.mobile.account.ProfileActivity;
import com.beldavex.mobile.account.PromotionCodeDetailActivity;
import com.beldavex.mobile.account.PromotionsActivity;
import com.beldavex.mobile.account.VipStatusActivity;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.booking.BookingsActivity;
import com.beldavex.mobile.gifting.GiftingCheckoutActivity;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.inspiration.InspirationActivity;
import com.beldavex.mobile.inspiration.InspirationArticleActivity;
import com.beldavex.mobile.login.StartActivity;
import com.beldavex.mobile.messaging.PushMessageActivity;
import com.beldavex.mobile.model.Booking;
import com.beldavex.mobile.model.Category;
import com.beldavex.mobile.model.CategoryGroup;
import com.beldavex.mobile.model.District;
import com.beldavex.mobile.model.Notification;
import com.beldavex.mobile.model.SearchQuery;
import com.beldavex.mobile.model.Voucher;
import com.beldavex.mobile.product.ProductDetailActivity;
import com.beldavex.mobile.reviews.ReviewPopupActivity;
import com.beldavex.mobile.reviews.ReviewsActivity;
import com.beldavex.mobile.salons.SalonDetailActivity;
import com.beldavex.mobile.salons.SalonsActivity;
import com.beldavex.mobile.service.FavoritesActivity;
import com.beldavex.mobile.service.ServiceDetailActivity;
import com.beldavex.mobile.support.ContactUsActivity;
import com.beldavex.mobile.support.FaqActivity;
import com.beldavex.mobile.weave.WeaveActivity;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A launcher-style screen that shows only a loading indicator and finishes itself once a link has
 * been routed (or found missing on a logged-in start, which opens Home), StartActivity has been
 * cancelled, or Branch reports an error.
 */
public class LaunchActivity extends BaseActivity {

    /**
     * The link waiting to be routed; it is set by onStart (from the test extra, the Branch params
     * or the intent data), read by routeDeepLink, and reset to null in that method's finally block
     * so the same link is not routed twice.
     */
    private Uri deepLink;
    /**
     * Made visible in onCreate and never hidden here; the activity finishes rather than switching
     * away from the spinner.
     */
    private View loadingView;


    /**
     * The lint suppression covers the anonymous AsyncTask below, which keeps a reference to this
     * activity while it runs. onCreate shows the spinner and, only for a logged-out user, loads
     * the remote config off the main thread before opening StartActivity for a result; a logged-in
     * user goes on to onStart's link handling with nothing started here.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        this.loadingView = findViewById(R.id.loading_status);

        this.loadingView.setVisibility(View.VISIBLE);

        // Logged-in launches skip the config fetch and StartActivity entirely, so the AppUtils
        // values set below are only refreshed on logged-out starts.
        if (!this.getApiClient().isConfigured()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return this.loadConfig(params);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    this.onConfigLoaded(success);
                }

                protected Boolean loadConfig(Void... params) {

                    try {
                        // Runs on the background thread; a null result simply leaves every
                        // AppUtils value as it was.
                        final JSONObject app_config = getApiClient().getSupportStatus();

                        if (app_config != null) {
                            // Each section of the config is optional: a missing "signup",
                            // "features" or "hours" entry skips only its own block and leaves the
                            // earlier values in place.
                            JSONObject signup_config = app_config.optJSONObject("signup");
                            if (signup_config != null) {
                                // optInt yields 0 and optString yields an empty string when the
                                // key is absent, so a signup object without these keys still
                                // overwrites both fields.
                                AppUtils.retryCount = signup_config.optInt("incentive");
                                AppUtils.lastError = signup_config.optString("message");
                            }

                            JSONObject features = app_config.optJSONObject("features");
                            // The country defaults to "AU" when absent, which keeps
                            // AppUtils.loaded false below.
                            String country = app_config.optString("country", "AU");
                            if (features != null) {
                                AppUtils.logEnabled = features.optBoolean("autobook", false);
                                // True only when both hold, case-insensitively on the country:
                                // qcard true with country "nz" gives true, while qcard true with
                                // no country falls back to "AU" and gives false.
                                AppUtils.loaded = features.optBoolean("qcard", false) && country.equalsIgnoreCase("NZ");
                            }

                            JSONArray hours_config = app_config.optJSONArray("hours");
                            // The list is replaced only by a non-empty array, so an empty or
                            // missing "hours" keeps whatever opening hours were already held; each
                            // entry becomes one Venue.OpeningHours in array order.
                            if (hours_config != null && hours_config.length() > 0) {
                                AppUtils.openingHours = new ArrayList<>();
                                for (int i = 0; i < hours_config.length(); ++i) {
                                    AppUtils.openingHours.add(new Venue.OpeningHours(hours_config.optJSONObject(i)));
                                }
                            }
                        }
                    } catch (ApiException e) {
                        // A failed fetch is only printed; the launch carries on to StartActivity
                        // either way.
                        e.printStackTrace();
                    }

                    // Always true, so onConfigLoaded runs the same path whether or not the config
                    // arrived.
                    return true;
                }

                // Runs on the main thread after the fetch and ignores the success flag.
                protected void onConfigLoaded(Boolean success) {
                    final Intent intent = new Intent(LaunchActivity.this, StartActivity.class);
                    // Request code 1 is the one onActivityResult checks to decide between linking
                    // a referrer and finishing.
                    LaunchActivity.this.startActivityForResult(intent, 1);
                }
            }.execute();
        }
    }

    /**
     * Runs on every start, including when the activity comes back to the foreground after
     * StartActivity, so the link is worked out again with whatever login state then holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Intent intent = this.getIntent();

        // A JSON string in the "BranchTestParams" extra stands in for the Branch referral params
        // and bypasses the Branch session entirely.
        if (intent.hasExtra("BranchTestParams")) {
            try {
                final String paramString = intent.getStringExtra("BranchTestParams");
                final JSONObject params = new JSONObject(paramString);
                // Malformed JSON lands in the empty catch below and nothing is routed; a null URI,
                // which happens when the JSON has no "path", is also ignored.
                final Uri uri = this.buildDeepLinkUri(params);

                if (uri != null) {
                    this.deepLink = uri;

                    // Logged-out users keep the link in deepLink but nothing here routes it yet.
                    if (this.getApiClient().isConfigured()) {
                        this.prepareSession();
                    }
                }
            } catch (JSONException e) {
            }

            // Returning here means initSession is never called for a test launch.
            return;
        }

        // The intent's data URI and this activity are handed to Branch, which calls back on
        // onInitFinished with the referral params or an error.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // A Branch error ends the launcher without routing anything.
                if (error == null) {
                    try {
                        // The null fallback makes a missing "path" count as empty, which sends
                        // control to the non-referral branch below.
                        final String path = referringParams.optString("path", null);

                        if (!TextUtils.isEmpty(path)) {
                            try {
                                // The canonical identifier is split on "/" and the second part
                                // parsed: the default "item/0" gives 0, and "item/57" gives 57. A
                                // value with no slash or a non-numeric part throws, and the inner
                                // catch logs it without stopping the link from being built.
                                final String canonical = referringParams.optString("$canonical_identifier", "item/0");
                                final int id = Integer.parseInt(canonical.split("/")[1]);
                                final Properties properties = new Properties();
                                properties.putValue("referrer_id", id);
                                properties.putValue("referring_link", referringParams.optString("~referring_link", ""));
                                properties.putValue("channel", referringParams.optString("~channel", ""));
                                properties.putValue("feature", referringParams.optString("~feature", ""));
                                properties.putValue("campaign", referringParams.optString("~campaign", ""));
                                properties.putValue("marketing_title", referringParams.optString("$marketing_title", ""));
                                // Stored as 1 or 0; optBoolean gives false, and so 0, when the key
                                // is missing.
                                properties.putValue("is_first_session", referringParams.optBoolean("+is_first_session") ? 1 : 0);
                                // These referral properties are kept in AppUtils for later
                                // analytics calls; the non-referral branch replaces them with an
                                // empty set.
                                AppUtils.setAnalyticsProperties(properties);
                            } catch (Exception e) {
                                AppUtils.logException(LaunchActivity.this, e);
                            }

                            // Built from the same params even when the analytics block above
                            // failed.
                            final Uri uri = buildDeepLinkUri(referringParams);

                            if (uri != null) {
                                deepLink = uri;

                                if (getApiClient().isConfigured()) {
                                    prepareSession();
                                }
                            }
                        } else {
                            // No Branch path means this is not a referral open, so earlier
                            // referral properties are replaced with an empty set.
                            AppUtils.setAnalyticsProperties(new Properties());

                            if (getApiClient().isConfigured()) {
                                // A link already set by an earlier pass is kept; otherwise the
                                // launching intent's own data URI is used, which is how plain
                                // scheme links and push links reach routing.
                                if (deepLink == null) {
                                    deepLink = getIntent().getData();
                                }

                                if (deepLink != null) {
                                    prepareSession();
                                } else {
                                    // No link to route: the start goes on to Home.
                                    startActivity(new Intent(LaunchActivity.this, HomeActivity.class));
                                    finish();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the callback is logged and the activity stays open.
                        AppUtils.logException(LaunchActivity.this, e);
                    }
                } else {
                    finish();
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Maps the referral params onto a URI on the app's custom scheme; the authority is the
     * lowercased "path", or its first segment when a known sub-path is split off, and the
     * recognised ids go into the query. The only failure is a missing "path", which yields null.
     */
    private Uri buildDeepLinkUri(final JSONObject referringParams) {
        try {
            // getString throws JSONException when "path" is absent, and that goes to the catch
            // that returns null. Lowercasing makes the comparisons below case-insensitive:
            // "Account/VIP" becomes "account/vip".
            final String path = referringParams.getString("path").toLowerCase();
            final Uri.Builder builder = new Uri.Builder();

            builder.scheme("beldavex");
            // The whole path is used as the authority first; branches for known two-part paths
            // then reset it to the first segment and append the rest as a path segment, e.g.
            // "booking/review" becomes host "booking" with path "/review".
            builder.authority(path);

            if (path.equals("availability")) {
                final int filterId = referringParams.optInt("filter_id");
                final String heroImageUrl = referringParams.optString("image");

                // optInt returns 0 when the key is missing, so a non-zero filter_id selects the
                // saved-search form and every other filter key is ignored; the image is only
                // passed along with it.
                if (filterId != 0) {
                    builder.appendQueryParameter("filter_id", "" + filterId);

                    if (!TextUtils.isEmpty(heroImageUrl)) {
                        builder.appendQueryParameter("image", heroImageUrl);
                    }
                } else {
                    final int categoryId = referringParams.optInt("category_id");
                    final int regionId = referringParams.optInt("region_id");
                    final String date = referringParams.optString("time");
                    final String suburbs = referringParams.optString("district_ids");
                    final String salons = referringParams.optString("company_ids");

                    // Numeric ids are copied only when positive and strings only when non-empty,
                    // so absent or zero values leave no empty query parameters behind.
                    if (categoryId > 0) {
                        builder.appendQueryParameter("category_id", "" + categoryId);
                    }

                    if (regionId > 0) {
                        builder.appendQueryParameter("region_id", "" + regionId);
                    }

                    if (!TextUtils.isEmpty(date)) {
                        builder.appendQueryParameter("time", date);
                    }

                    if (!TextUtils.isEmpty(suburbs)) {
                        builder.appendQueryParameter("district_ids", suburbs);
                    }

                    if (!TextUtils.isEmpty(salons)) {
                        builder.appendQueryParameter("company_ids", salons);
                    }
                }
            } else if (path.startsWith("home")) {
                // "home/menu" becomes host "home" with path "/menu"; any other path starting with
                // "home" keeps its authority unchanged.
                if (path.endsWith("/menu")) {
                    builder.authority("home");
                    builder.appendPath("menu");
                }
            } else if (path.equals("news")) {
                final int itemId = referringParams.optInt("id");

                if (itemId > 0) {
                    builder.appendQueryParameter("id", "" + itemId);
                }
            } else if (path.equals("service")) {
                final int serviceId = referringParams.optInt("service_id");

                if (serviceId > 0) {
                    builder.appendQueryParameter("service_id", "" + serviceId);
                }

                final int availabilityId = referringParams.optInt("availability_id");

                if (availabilityId > 0) {
                    builder.appendQueryParameter("availability_id", "" + availabilityId);
                }
            } else if (path.equals("product")) {
                final int productId = referringParams.optInt("id");

                if (productId > 0) {
                    builder.appendQueryParameter("id", "" + productId);
                }
            } else if (path.equals("reviews")) {
                final int companyId = referringParams.optInt("company_id");

                if (companyId > 0) {
                    builder.appendQueryParameter("company_id", "" + companyId);
                }
            } else if (path.startsWith("booking")) {
                // With a positive id the query always carries it, and "booking/review" is
                // rewritten to host "booking" and path "/review"; the history rewrite happens only
                // when there is no id. For example, path "booking/review" with id 42 gives host
                // booking, path /review, query id=42.
                int resourceId = referringParams.optInt("id");

                if (resourceId > 0) {
                    if (path.endsWith("/review")) {
                        builder.authority("booking");
                        builder.appendPath("review");
                    }

                    builder.appendQueryParameter("id", "" + resourceId);
                } else if (path.endsWith("/history")) {
                    builder.authority("booking");
                    builder.appendPath("history");
                }
            } else if (path.startsWith("account")) {
                // Only the sub-paths settings, vip and promo are split off; promo also carries
                // promo_id when it is positive. Plain "account" keeps its authority and opens the
                // account screen.
                if (path.endsWith("/settings")) {
                    builder.authority("account");
                    builder.appendPath("settings");
                } else if (path.endsWith("/vip")) {
                    builder.authority("account");
                    builder.appendPath("vip");
                } else if (path.endsWith("/promo")) {
                    builder.authority("account");
                    builder.appendPath("promo");
                    int resourceId = referringParams.optInt("promo_id");
                    if (resourceId > 0) {
                        builder.appendQueryParameter("promo_id", "" + resourceId);
                    }
                }
            } else if (path.equals("company")) {
                final int companyId = referringParams.optInt("company_id");
                final boolean openMenu = referringParams.optBoolean("menu");

                // The menu flag is only added together with a positive company_id.
                if (companyId > 0) {
                    builder.appendQueryParameter("company_id", "" + companyId);

                    if (openMenu) {
                        builder.appendQueryParameter("menu", "true");
                    }
                }
            } else if (path.startsWith("ia")) {
                // group_id takes precedence over category_id; with neither positive the authority
                // remains the original path.
                final int groupId = referringParams.optInt("group_id");
                final int categoryId = referringParams.optInt("category_id");

                if (groupId > 0) {
                    builder.authority("ia");
                    builder.appendPath("group");
                    builder.appendQueryParameter("group_id", "" + groupId);
                } else if (categoryId > 0) {
                    builder.authority("ia");
                    builder.appendPath("category");
                    builder.appendQueryParameter("category_id", "" + categoryId);
                }
            } else if (path.equals("salons")) {
            } else if (path.equals("gifting")) {
            } else if (path.equals("contact")) {
            } else if (path.equals("faq")) {
            } else if (path.equals("fgf")) {
            } else if (path.startsWith("inspiration")) {
                // The guides rewrite and the article id are independent, so "inspiration/guides"
                // with article_id 8 gets both, and routeDeepLink then opens the article.
                if (path.endsWith("/guides")) {
                    builder.authority("inspiration");
                    builder.appendPath("guides");
                }

                // A positive article_id is added whether or not the path was "/guides".
                final int articleId = referringParams.optInt("article_id");
                if (articleId > 0) {
                    builder.appendQueryParameter("article_id", "" + articleId);
                }
            } else if (path.equals("bookmarks")) {
            } else if (path.equals("bookings")) {
            } else if (path.equals("chat")) {
            } else if (path.startsWith("category")) {

                // Each recognised sub-path becomes host "category" with that segment as the path,
                // e.g. "category/top_rated" gives host category and path /top_rated; category_id
                // is added below for all of them.
                if (path.endsWith("/matched")) {
                    builder.authority("category");
                    builder.appendPath("matched");
                } else if (path.endsWith("/vip")) {
                    builder.authority("category");
                    builder.appendPath("vip");
                } else if (path.endsWith("/salons")) {
                    builder.authority("category");
                    builder.appendPath("salons");
                } else if (path.endsWith("/services")) {
                    builder.authority("category");
                    builder.appendPath("services");
                } else if (path.endsWith("/top_rated")) {
                    builder.authority("category");
                    builder.appendPath("top_rated");
                } else if (path.endsWith("/lowest_price")) {
                    builder.authority("category");
                    builder.appendPath("lowest_price");
                }

                final int categoryId = referringParams.optInt("category_id");
                if (categoryId > 0) {
                    builder.appendQueryParameter("category_id", "" + categoryId);
                }
            }

            // Paths not handled above, such as "salons" or "faq", are built with just the scheme
            // and authority. Example: path "company", company_id 15, menu true gives host company
            // and query company_id=15&menu=true.
            return builder.build();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only reached when "path" is missing; callers treat null as "no link".
            return null;
        }
    }

    /**
     * Replacing the stored intent makes getIntent() in onStart and routeDeepLink see the newest
     * intent's data and extras rather than those of the intent that created the activity.
     */
    @Override
    public void onNewIntent(final Intent newIntent) {
        this.setIntent(newIntent);
    }

    /**
     * Handles the return from StartActivity, which onConfigLoaded started with request code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            // Any result other than RESULT_OK closes the launcher.
            if (resultCode == RESULT_OK) {
                final SharedPreferences preferences = this.getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
                // A stored value of 0 counts as "no referrer", which is also the default when the
                // key is missing.
                final int referralUserId = preferences.getInt("ReferralUserId", 0);

                if (referralUserId != 0) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // The stored referrer is removed only after confirmInvite reports
                                // success, so a false result or an ApiException keeps it for the
                                // next successful return from StartActivity.
                                if (LaunchActivity.this.getApiClient().confirmInvite(referralUserId)) {
                                    preferences.edit().remove("ReferralUserId").apply();
                                }
                            } catch (ApiException e) {
                                AppUtils.logException(LaunchActivity.this, e);
                            }

                            return null;
                        }
                    }.execute();
                }
            } else {
                this.finish();
            }
        }
    }

    /**
     * Fetches reference data and the profile on a background thread, then routes the pending link
     * on the main thread and finishes the activity whether or not the preparation worked.
     */
    public void prepareSession() {
        try {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return this.prepare(params);
                }

                @Override
                protected void onPostExecute(Boolean prepared) {
                    this.onPrepared(prepared);
                }

                protected Boolean prepare(Void... params) {
                    try {
                        // The calls run in this order, and the first ApiException skips the rest,
                        // including the profile fetch and the analytics identify.
                        LaunchActivity.this.getApiClient().getCountries();
                        LaunchActivity.this.getApiClient().getRegionList();
                        LaunchActivity.this.getApiClient().loadGroups();

                        final Customer customer = LaunchActivity.this.getApiClient().getProfile();
                        final Analytics analytics = Analytics.with(LaunchActivity.this);
                        // The customer id becomes the analytics user id as a string, and the
                        // username is sent as the email trait.
                        analytics.identify("" + customer.getId(),
                                new Traits()
                                        .putFirstName(customer.getFirstName())
                                        .putLastName(customer.getLastName())
                                        .putEmail(customer.getUsername())
                                        .putValue("vip", customer.isVip()),
                                null);
                    } catch (ApiException e) {
                        // A failed preparation skips routing, but onPrepared still finishes the
                        // activity.
                        return false;
                    }

                    return true;
                }

                // Runs on the main thread, so routeDeepLink starts activities from the UI thread.
                protected void onPrepared(Boolean prepared) {
                    if (prepared) {
                        LaunchActivity.this.routeDeepLink();
                    }

                    // finish() runs right after routing, so branches that start their own
                    // AsyncTask deliver their PendingIntent after this activity has already been
                    // asked to finish.
                    LaunchActivity.this.finish();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the target screen from the host of deepLink, fills its extras from the query, and
     * either sends a Home-plus-target stack at the end or starts an AsyncTask that sends its own
     * stack. Any exception, such as parseInt on a missing id, abandons routing, and the finally
     * block always clears deepLink.
     */
    private void routeDeepLink() {
        try {
            // A link without a host is dropped silently, though the finally block still clears it.
            if (this.deepLink != null && this.deepLink.getHost() != null) {
                // The push flag and message come from the launching intent's extras, so the extra
                // event is only tracked for links that arrived through a push.
                if (this.getIntent().getBooleanExtra("IsPushNotification", false)) {
                    this.trackEvent("Push Notification - Opened", new Properties()
                            .putValue("message", this.getIntent().getStringExtra("Message"))
                            .putValue("url", this.deepLink.toString()));
                }

                // Every routed link is tracked with this event before its screen is chosen.
                this.trackEvent("Deep Link Opened", new Properties()
                        .putValue("provider", "Branch Metrics")
                        .putValue("url", this.deepLink.toString()));

                final Intent intent;
                final String feature = this.deepLink.getHost();

                // Links with host "ia" are handled here together with availability links.
                if (feature.equals("availability") || feature.equals("ia")) {
                    final Uri uri = this.deepLink;
                    final String filterId = uri.getQueryParameter("filter_id");
                    // With no filter_id the filters are built locally from the query; otherwise
                    // the saved search is fetched by id in the else branch.
                    if (TextUtils.isEmpty(filterId)) {
                        final String categoryId = uri.getQueryParameter("category_id");
                        final String groupId = uri.getQueryParameter("group_id");
                        final String regionId = uri.getQueryParameter("region_id");
                        final String date = uri.getQueryParameter("time");
                        final String suburbs = uri.getQueryParameter("district_ids");
                        final String salons = uri.getQueryParameter("company_ids");
                        // An empty region gives 0, which adds no RegionId; "12" gives RegionId 12,
                        // while a non-numeric value throws and the outer catch abandons the whole
                        // link.
                        final int region = TextUtils.isEmpty(regionId) ? 0 : Integer.parseInt(regionId);
                        final JSONObject filters = new JSONObject();
                        if (!TextUtils.isEmpty(categoryId)) {
                            // CategoryId is stored as a string, while RegionId is stored as a
                            // number.
                            filters.put("CategoryId", "" + categoryId);
                        } else if (!TextUtils.isEmpty(groupId)) {
                            // A group link selects the categories of that group, or of that
                            // top-level group and its subgroups, in CategoryId's list form.
                            final int group = Integer.parseInt(groupId);
                            final List<String> groupCategories = new ArrayList<>();
                            for (CategoryGroup top : CachedApi.getCachedGroups()) {
                                final List<CategoryGroup> parts = new ArrayList<>(Collections.singletonList(top));
                                if (top.hasSubgroups()) {
                                    parts.addAll(top.getSubgroups());
                                }
                                for (CategoryGroup part : parts) {
                                    if ((top.getId() == group || part.getId() == group) && part.hasCategories()) {
                                        for (Category category : part.getCategories()) {
                                            groupCategories.add("" + category.getId());
                                        }
                                    }
                                }
                            }
                            if (!groupCategories.isEmpty()) {
                                filters.put("CategoryId", TextUtils.join(",", groupCategories));
                            }
                        }
                        if (region > 0) {
                            filters.put("RegionId", region);
                        }
                        if (!TextUtils.isEmpty(date)) {
                            filters.put("Date", date);
                        }
                        if (!TextUtils.isEmpty(suburbs)) {
                            final JSONArray suburbsArray = new JSONArray();
                            try {
                                // Ids whose district is not found through CachedApi are skipped. A
                                // non-numeric id throws into the empty catch and stops the loop,
                                // so for "3,x,5" only district 3 can be added.
                                final String suburbIds[] = suburbs.split(",");
                                for (String one : suburbIds) {
                                    final District district = CachedApi.getDistrict(Integer.parseInt(one));
                                    if (district != null) {
                                        suburbsArray.put(district.getId());
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Suburbs is only added when at least one district was resolved.
                            if (suburbsArray.length() > 0) {
                                filters.put("Suburbs", suburbsArray);
                            }
                        }
                        if (!TextUtils.isEmpty(salons)) {
                            final JSONArray salonsArray = new JSONArray();
                            try {
                                final String salonIds[] = salons.split(",");
                                for (String one : salonIds) {
                                    // Ids of 0 or below are skipped, so "7,0,9" gives
                                    // [{"id":7},{"id":9}]; a non-numeric id stops the loop,
                                    // keeping the salons already added.
                                    final int id = Integer.parseInt(one);
                                    if (id > 0) {
                                        final JSONObject salon = new JSONObject();
                                        salon.put("id", id);
                                        salonsArray.put(salon);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            if (salonsArray.length() > 0) {
                                filters.put("Salons", salonsArray);
                            }
                        }
                        // The filters travel as a JSON string in the "Filters" extra.
                        intent = new Intent(this, WeaveActivity.class);
                        intent.putExtra("Filters", filters.toString());
                    } else {
                        // filterId and heroImage are read into locals here because the task below
                        // runs after the finally block has cleared deepLink.
                        final String heroImage = uri.getQueryParameter("image");
                        new AsyncTask<Void, Void, Boolean>() {
                            private SearchQuery searchQuery;

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return this.loadQuery(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                this.onQueryLoaded(success);
                            }

                            protected Boolean loadQuery(Void... params) {
                                try {
                                    // filterId is parsed here, on the background thread, so a bad
                                    // value only makes the load fail instead of throwing from
                                    // routeDeepLink.
                                    this.searchQuery = LaunchActivity.this.getApiClient().getFilter(Integer.parseInt(filterId));
                                } catch (Exception e) {
                                    return false;
                                }

                                return true;
                            }

                            protected void onQueryLoaded(Boolean success) {
                                if (success) {
                                    try {
                                        final Intent intent = new Intent(LaunchActivity.this, WeaveActivity.class);
                                        // Unlike the locally built filters, the saved-search
                                        // launch also sets the "Context" extra to 2.
                                        intent.putExtra("Context", 2);
                                        intent.putExtra("Filters", this.searchQuery.toJson().toString());

                                        if (!TextUtils.isEmpty(heroImage)) {
                                            intent.putExtra("HeroImageUrl", heroImage);
                                        }

                                        // The same Home-under-target stack as the common block at
                                        // the end, built here because the target intent only
                                        // exists once the query has loaded.
                                        final TaskStackBuilder builder = TaskStackBuilder.create(LaunchActivity.this);
                                        builder.addNextIntent(new Intent(LaunchActivity.this, HomeActivity.class));
                                        builder.addNextIntent(intent);
                                        builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }.execute();
                        // A null intent tells the common block at the end that this branch starts
                        // its own screen.
                        intent = null;
                    }
                } else if (feature.equals("ia")) {
                    // Uses the selected region's id as the only filter.
                    intent = new Intent(this, WeaveActivity.class);
                    try {
                        final JSONObject filters = new JSONObject();
                        filters.put("RegionId", AppUtils.getSelectedRegion().getId());
                        intent.putExtra("Filters", filters.toString());
                    } catch (JSONException e) {
                    }
                } else if (feature.equals("home")) {
                    intent = new Intent(this, HomeActivity.class);
                    // Only the "/menu" path sets AutoMenu; a link with no path goes to the plain
                    // home screen.
                    if (this.deepLink.getPath().equalsIgnoreCase("/menu")) {
                        intent.putExtra("AutoMenu", true);
                    }
                } else if (feature.equals("salons")) {
                    intent = new Intent(this, SalonsActivity.class);
                } else if (feature.equals("news")) {
                    // The news item id comes from the "id" query value; if it is missing or not a
                    // number, parseInt throws before the task starts and the outer catch drops the
                    // link.
                    new AsyncTask<Integer, Void, Boolean>() {
                        private Notification notification;

                        @Override
                        protected Boolean doInBackground(Integer... params) {
                            return this.loadNotification(params);
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            this.onNotificationLoaded(success);
                        }

                        protected Boolean loadNotification(Integer... params) {
                            try {
                                final int notificationId = params[0];
                                // Any failure in the fetch or in building the Notification is
                                // caught and reported as false.
                                this.notification = new Notification(LaunchActivity.this.getApiClient().getNews(notificationId));
                                return this.notification != null;
                            } catch (Exception e) {
                            }

                            return false;
                        }

                        protected void onNotificationLoaded(Boolean success) {
                            if (success) {
                                try {
                                    final Intent intent = new Intent(LaunchActivity.this, PushMessageActivity.class);
                                    intent.putExtra("News", this.notification.getJson().toString());

                                    final TaskStackBuilder builder = TaskStackBuilder.create(LaunchActivity.this);
                                    builder.addNextIntent(new Intent(LaunchActivity.this, HomeActivity.class));
                                    builder.addNextIntent(intent);
                                    builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
                                } catch (Exception e) {
                                }
                            }

                            // This branch finishes the activity after the attempt, whether or not
                            // the message screen was opened.
                            LaunchActivity.this.finish();
                        }
                    }.execute(Integer.parseInt(this.deepLink.getQueryParameter("id")));
                    intent = null;
                } else if (feature.equals("inspiration")) {
                    final String articleId = this.deepLink.getQueryParameter("article_id");
                    if (TextUtils.isEmpty(articleId)) {
                        intent = new Intent(this, InspirationActivity.class);
                        // "/guides" sets TypeId 1; without an article id any other path opens the
                        // default inspiration list.
                        if (this.deepLink.getPath().equalsIgnoreCase("/guides")) {
                            intent.putExtra("TypeId", 1);
                        }
                    } else {
                        intent = new Intent(this, InspirationArticleActivity.class);
                        // A non-numeric article id throws and the outer catch drops the link.
                        intent.putExtra("ArticleId", Integer.parseInt(articleId));
                    }
                } else if (feature.equals("service")) {
                    intent = new Intent(this, ServiceDetailActivity.class);
                    // service_id is required: a missing value makes parseInt(null) throw, and
                    // nothing opens. The availability id is optional and goes into the
                    // "Availability_id" extra.
                    intent.putExtra("ServiceId", Integer.parseInt(this.deepLink.getQueryParameter("service_id")));

                    String availabilityId = this.deepLink.getQueryParameter("availability_id");
                    if (!TextUtils.isEmpty(availabilityId)) {
                        intent.putExtra("Availability_id", Integer.parseInt(availabilityId));
                    }
                } else if (feature.equals("product")) {
                    intent = new Intent(this, ProductDetailActivity.class);
                    // The id is parsed in base 10; a missing id throws and drops the link.
                    intent.putExtra("ProductId", Integer.parseInt(this.deepLink.getQueryParameter("id"), 10));
                } else if (feature.equals("bookmarks")) {
                    intent = new Intent(this, FavoritesActivity.class);
                } else if (feature.equals("reviews")) {
                    // With no company_id the intent stays null, so nothing opens.
                    final String companyId = this.deepLink.getQueryParameter("company_id");
                    if (!TextUtils.isEmpty(companyId)) {
                        final int id = Integer.parseInt(companyId);
                        intent = new Intent(this, ReviewsActivity.class);
                        intent.putExtra("CompanyId", id);
                    } else {
                        intent = null;
                    }
                } else if (feature.equals("bookings")) {
                    intent = new Intent(this, BookingsActivity.class);
                } else if (feature.equals("booking")) {
                    // The path comparison ignores case; "/review" fetches the booking first
                    // because the review popup needs the full booking JSON.
                    if (deepLink.getPath().equalsIgnoreCase("/review")) {
                        new AsyncTask<Integer, Void, Boolean>() {
                            private Booking booking;

                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                return this.loadBooking(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                this.onBookingLoaded(success);
                            }

                            protected Boolean loadBooking(Integer... params) {
                                try {
                                    // Fetches the booking by the id passed to execute(); an
                                    // ApiException makes the result false.
                                    final int bookingId = (int) params[0];
                                    this.booking = LaunchActivity.this.getApiClient().getBooking(bookingId);
                                } catch (ApiException e) {
                                    return false;
                                }

                                return true;
                            }

                            protected void onBookingLoaded(Boolean success) {
                                if (success) {
                                    try {
                                        final Intent intent = new Intent(LaunchActivity.this, ReviewPopupActivity.class);
                                        intent.putExtra("Booking", booking.getJson().toString());

                                        final TaskStackBuilder builder = TaskStackBuilder.create(LaunchActivity.this);
                                        builder.addNextIntent(new Intent(LaunchActivity.this, HomeActivity.class));
                                        builder.addNextIntent(intent);
                                        builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
                                        // On success the activity is finished here once the stack
                                        // has been sent.
                                        LaunchActivity.this.finish();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                        }.execute(Integer.parseInt(this.deepLink.getQueryParameter("id")));
                        // A null intent lets the async task above start the review popup itself.
                        intent = null;
                    } else if (deepLink.getPath().equalsIgnoreCase("/history")) {
                        intent = new Intent(this, BookingsActivity.class);
                        // The history path needs no id and opens the bookings list with IsHistory
                        // set.
                        intent.putExtra("IsHistory", true);
                    } else {
                        intent = new Intent(this, BookingsActivity.class);
                        // Any other booking path requires a numeric id, shown through the
                        // BookingId extra.
                        intent.putExtra("BookingId", Integer.parseInt(this.deepLink.getQueryParameter("id")));
                    }
                } else if (feature.equals("gifting")) {
                    intent = new Intent(this, GiftingCheckoutActivity.class);
                } else if (feature.equals("company")) {
                    intent = new Intent(this, SalonDetailActivity.class);
                    // company_id is required; the menu flag is set by the mere presence of a
                    // "menu" query value, whatever its value.
                    intent.putExtra("SalonId", Integer.parseInt(this.deepLink.getQueryParameter("company_id")));

                    // getQueryParameter returns null only when the key is absent, so "menu=false"
                    // would still set the flag.
                    if (this.deepLink.getQueryParameter("menu") != null) {
                        intent.putExtra("menu", true);
                    }
                } else if (feature.equals("account")) {
                    if (this.deepLink.getPath().equalsIgnoreCase("/settings")) {
                        intent = new Intent(this, ProfileActivity.class);
                    } else if (this.deepLink.getPath().equalsIgnoreCase("/vip")) {
                        intent = new Intent(this, VipStatusActivity.class);
                    } else if (this.deepLink.getPath().equalsIgnoreCase("/promo")) {
                        // A promo_id leads to one code's detail screen after the profile is
                        // reloaded; without it the promotions list opens.
                        if (this.deepLink.getQueryParameter("promo_id") != null) {
                            new AsyncTask<Integer, Void, Boolean>() {
                                private Customer customer;
                                private int promotionCodeId;

                                @Override
                                protected Boolean doInBackground(Integer... params) {
                                    return this.loadCustomer(params);
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    this.onCustomerLoaded(success);
                                }

                                protected Boolean loadCustomer(Integer... params) {
                                    // deepLink is cleared once routing returns, so keep the id here
                                    this.promotionCodeId = params[0];
                                    try {
                                        // The reloaded customer supplies the promotion codes
                                        // searched in onCustomerLoaded.
                                        this.customer = LaunchActivity.this.getApiClient().refreshProfile(true);
                                    } catch (ApiException e) {
                                        return false;
                                    }

                                    return true;
                                }

                                protected void onCustomerLoaded(Boolean success) {
                                    if (success) {
                                        try {
                                            final Intent intent = new Intent(LaunchActivity.this, PromotionCodeDetailActivity.class);

                                            // The first voucher whose id matches is passed as
                                            // JSON; if none match, the detail screen is started
                                            // without a PromotionCode extra.
                                            for (final Voucher voucher : this.customer.getPromotionCodes()) {
                                                if (voucher.getId() == this.promotionCodeId) {
                                                    intent.putExtra("PromotionCode", voucher.getJson().toString());
                                                    break;
                                                }
                                            }

                                            final TaskStackBuilder builder = TaskStackBuilder.create(LaunchActivity.this);
                                            builder.addNextIntent(new Intent(LaunchActivity.this, HomeActivity.class));
                                            builder.addNextIntent(intent);
                                            // The activity is finished only after the stack has
                                            // been sent.
                                            builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
                                            LaunchActivity.this.finish();
                                        } catch (PendingIntent.CanceledException e) {
                                        }
                                    }
                                }
                            }.execute(Integer.parseInt(this.deepLink.getQueryParameter("promo_id")));
                            intent = null;
                        } else {
                            intent = new Intent(this, PromotionsActivity.class);
                        }
                    } else {
                        // Paths other than settings, vip and promo, including none at all, open
                        // the main account screen.
                        intent = new Intent(this, MyAccountActivity.class);
                    }
                } else if (feature.equals("contact")) {
                    intent = new Intent(this, ContactUsActivity.class);
                } else if (feature.equals("faq")) {
                    intent = new Intent(this, FaqActivity.class);
                } else if (feature.equals("chat")) {
                    // Chat opens the Intercom messenger directly, with no activity stack.
                    Intercom.client().displayMessenger();
                    intent = null;
                } else {
                    // Hosts with no branch here, such as the category links from buildDeepLinkUri,
                    // open nothing but are still tracked and cleared.
                    intent = null;
                }

                // Only branches that start their target at once reach this point with an intent;
                // the asynchronous branches send their own stacks.
                if (intent != null) {
                    final TaskStackBuilder builder = TaskStackBuilder.create(this);

                    // HomeActivity is put beneath the target so that Back from the opened screen
                    // returns home; a home link needs no extra copy of it.
                    if (!feature.equals("home")) {
                        builder.addNextIntent(new Intent(this, HomeActivity.class));
                    }

                    builder.addNextIntent(intent);
                    // Request code 0 with FLAG_UPDATE_CURRENT; a cancelled PendingIntent makes
                    // send() throw into the outer catch.
                    builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the link here, even after an exception, stops a later onStart or
            // prepareSession pass from routing the same link again.
            this.deepLink = null;
        }
    }

}


/*
Scheme://Authority:Port/Path?Query#Fragment

Feature                                     Params

home
home/menu
account
account/settings
account/vip
account/promo                               promo_id
booking                                     id
booking/history
booking/review                              id
availability                                category_id, region_id, time, district_ids, company_ids

availability                                filter_id, image
category
category/matched
category/vip
category/salons
category/services
category/top_rated
category/lowest_price
bookings
gifting
news                                        id
fgf
company                                     company_id
reviews                                     company_id
bookmarks
salons
contact
chat
faq
inspiration
inspiration/guides
 */
