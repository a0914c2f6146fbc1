/*
 * Static app-wide helpers: the current region and country selection with fallbacks, a dialer
 * launcher, an exception filter, a shared analytics property set and an open-now check against
 * venue opening hours. The region and country getters read CachedApi's profile cache and its
 * loaded country and region lists, so what they return depends on whether those have been loaded.
 * getSelectedRegion also refreshes selectedCountry as a side effect. All state sits in static
 * fields shared across the process; only the selection getters and setter are synchronized on the
 * class.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Customer;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.model.Country;
import com.beldavex.mobile.model.Country2;
import com.segment.analytics.Properties;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static boolean logEnabled;
    private static Properties analyticsProperties;
    private static Country selectedCountry;
    private static Country2 selectedRegion;
    private static Country2 preferredRegion;
    /**
     * Read by isOpenNow; null means no hours are known, and the venue is then reported as open.
     */
    public static ArrayList<Venue.OpeningHours> openingHours;
    public static boolean loaded;
    public static int retryCount;
    public static String lastError;

    /**
     * Scheme, host and port of the API server, which also serves the realtime socket; a run points
     * the app elsewhere with -Dbeldavex.api.url (and -Dbeldavex.realtime.port for the socket).
     */
    public static URL getApiServer() {
        try {
            // The default is used whenever the system property is unset.
            return new URL(System.getProperty("beldavex.api.url", "https://api.salonapp.example:443"));
        } catch (MalformedURLException e) {
            // A malformed property value surfaces as an unchecked exception, so callers need no
            // checked handler.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Falls back in four steps: the cached value, the region on the cached profile, region 1 from
     * the loaded region list, then a built-in region. It then always re-reads selectedCountry for
     * that region, which becomes null if countries are not loaded yet; getSelectedCountry then
     * applies its own fallback.
     */
    public static synchronized Country2 getSelectedRegion() {
        if (selectedRegion == null) {
            // The empty catch also covers a profile without a region, so a missing field just
            // moves on to the next fallback.
            try {
                Customer customer = CachedApi.getCachedProfile();
                if (customer != null) {
                    selectedRegion = new Country2(customer.getRegion().getJson());
                }
            } catch (Exception e) {}
        }

        if (selectedRegion == null) {
            selectedRegion = CachedApi.getRegion(1);
        }

        if (selectedRegion == null) {
            // Fallback when no region could be loaded
            selectedRegion = new Country2(1, "Auckland", 1);
        }

        selectedCountry = CachedApi.getCountry(selectedRegion.getCountryId());

        return selectedRegion;
    }

    /**
     * A null argument is ignored, so the current selection is kept.
     */
    public static synchronized void setSelectedRegion(Country2 region) {
        if (region != null) {
            selectedRegion = region;
            selectedCountry = CachedApi.getCountry(region.getCountryId());
        }
    }

    /**
     * Unlike getSelectedRegion this does not look at the region; it tries the cached profile's
     * country, then a built-in country parsed from a JSON literal.
     */
    public static synchronized Country getSelectedCountry() {
        if (selectedCountry == null) {
            try {
                Customer customer = CachedApi.getCachedProfile();
                if (customer != null) {
                    selectedCountry = new Country(customer.getCountry().getJson());
                }
            } catch (Exception e) {}
        }

        if (selectedCountry == null) {
            try {
                selectedCountry = new Country(new JSONObject("{\"id\":\"1\",\"name\":\"New Zealand\"}"));
            } catch (JSONException e) {}
        }

        return selectedCountry;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; nothing is called. Keypad
     * letters are mapped first, so "1-800-FLOWERS" becomes "1-800-3569377".
     */
    public static void dialNumber(Context context, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumberUtils.convertKeypadLettersToDigits(number)));
            // Needed when the context is not an Activity, since starting an activity from another
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception th) { }
    }

    /**
     * Filters out expected failures before anything else: ApiException, unknown host and TLS
     * handshake errors return at once, as do messages naming the system errors checked below. A
     * null throwable ends in the outer catch.
     */
    public static void logException(Context context, Exception throwable) {
        try {
            if (throwable instanceof ApiException) {
                return;
            }

            if (throwable instanceof UnknownHostException) {
                return;
            }

            if (throwable instanceof javax.net.ssl.SSLHandshakeException) {
                return;
            }

            String message = throwable.getMessage();

            // Skip common network errors recognised by their message
            if (!TextUtils.isEmpty(message)) {
                if (message.contains("EAI_NODATA")) {
                    return;
                }

                if (message.contains("ECONNREFUSED")) {
                    return;
                }

                if (message.contains("ETIMEDOUT")) {
                    return;
                }

                if (message.contains("ENETUNREACH")) {
                    return;
                }

            }

            if (context != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.close();
            }
            else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Created lazily and shared; after setAnalyticsProperties(null) the next call builds a fresh
     * empty set.
     */
    public static Properties getAnalyticsProperties() {
        if (analyticsProperties == null) {
            analyticsProperties = new Properties();
        }

        return analyticsProperties;
    }


    public static void setAnalyticsProperties(Properties props) {
        analyticsProperties = props;
    }

    public static Country2 getPreferredRegion() {
        return preferredRegion;
    }

    public static void setPreferredRegion(Country2 preferredRegion) {
        AppUtils.preferredRegion = preferredRegion;
    }

    /**
     * The first entry whose day matches decides; with no hours or no entry for today the result is
     * open.
     */
    public static boolean isOpenNow() {
        if (openingHours == null) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and it is compared directly with
        // getCalendarDay.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Milliseconds since midnight
        long millisSinceMidnight = calendar.get(Calendar.HOUR_OF_DAY) * 3600000L + calendar.get(Calendar.MINUTE) * 60000L;

        for (Venue.OpeningHours hours : openingHours) {
            if (hours.getCalendarDay() == day) {
                // Minutes are scaled to milliseconds to match millisSinceMidnight. For a Tuesday
                // at 14:30, day is 3 and millisSinceMidnight is 52,200,000; an entry of 540 to
                // 1020 gives 32,400,000 to 61,200,000, so it is open if isOpen() holds.
                long openAt = hours.getOpenMinute() * 60000L;
                long closeAt = hours.getCloseMinute() * 60000L;

                // Both bounds are inclusive and seconds are ignored, so 17:00:59 still counts as
                // open when closing is at minute 1020.
                return hours.isOpen() && (millisSinceMidnight >= openAt && millisSinceMidnight <= closeAt);
            }
        }

        return true;
    }
}
