/*
 * Shared base for the app's activities. On creation it builds the API client, using stored
 * credentials when both are non-empty, and sets up connectivity monitoring that posts its results
 * onto the default EventBus. onResume and onPause register this activity for those events and keep
 * a static count of resumed activities. The first resume starts PusherManager and LocationTracker,
 * and the last pause schedules both to stop after a short delay. The onEvent methods react to
 * connectivity by reconnecting PusherManager or by disconnecting it and opening the disconnected
 * screen. The remaining methods are dialog and analytics helpers, which fragments also call
 * through this class.
 */
package com.beldavex.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.github.pwittchen.networkevents.library.event.WifiSignalStrengthChanged;
import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.BeldavexDisconnectedActivity;
import com.beldavex.mobile.location.LocationTracker;
import com.beldavex.mobile.realtime.PusherManager;
import com.pusher.client.connection.ConnectionState;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import de.greenrobot.event.EventBus;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read through getApiClient, so it is null until onCreate has run.
     */
    protected CachedApi apiClient;

    /**
     * Built while the activity is constructed, which happens on the main thread, so idleRunnable
     * is posted to and run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs 500 ms after the resumed count drops to zero and checks the count again. When one
     * screen opens another, the old one pauses (1 → 0) before the new one resumes (0 → 1), so by
     * then the count is 1 and nothing is stopped.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeCount == 0) {
                LocationTracker.getInstance(BaseActivity.this).stop();
                PusherManager.getInstance(BaseActivity.this).disconnect();
            }
        }
    };

    private SharedPreferences preferences;
    protected NetworkEvents realtimeClient;
    private BusWrapper realtimeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 is MODE_PRIVATE.
        preferences = getSharedPreferences(getString(R.string.app_preferences_file), 0);

        // Credentials are passed only when the stored user and key are both non-empty. A missing
        // value reads as "" through the default, so it falls into the else branch.
        if (preferences.getString(getString(R.string.app_preferences_api_user), "").length() > 0 && preferences.getString(getString(R.string.app_preferences_api_key), "").length() > 0) {
            apiClient = CachedApi.getInstanceWithCredentials(
                    this,
                    preferences.getString(getString(R.string.app_preferences_api_user), ""),
                    preferences.getString(getString(R.string.app_preferences_api_key), ""));
        } else {
            apiClient = CachedApi.getInstance(this);
        }

        // The wrapper forwards register, unregister and post to the default EventBus.
        // NetworkEvents results therefore reach this activity's onEvent methods once onResume has
        // registered it.
        realtimeListener = createRealtimeListener(EventBus.getDefault());

        // Pings the API server's host and port, with 2 * 1000 as the last argument. Enabling the
        // internet check is what separates WIFI_CONNECTED_HAS_INTERNET from
        // WIFI_CONNECTED_HAS_NO_INTERNET.
        realtimeClient = new NetworkEvents(getApplicationContext(), realtimeListener)
                .setPingParameters(AppUtils.getApiServer().getHost(), AppUtils.getApiServer().getPort(), 2 * 1000)
                .enableInternetCheck();
    }

    private BusWrapper createRealtimeListener(final EventBus eventBus) {
        return new BusWrapper() {
            @Override
            public void register(Object message) {
                eventBus.register(message);

            }

            @Override
            public void unregister(Object message) {
                eventBus.unregister(message);
            }

            @Override
            public void post(Object message) {
                eventBus.post(message);
            }
        };
    }

    /**
     * Number of BaseActivity instances between onResume and onPause, shared by all subclasses
     * because it is static. It decides when the shared location and realtime services start and
     * stop.
     */
    public static int activeCount = 0;
    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause, so a paused activity gets no
        // connectivity or EmptyResult events.
        realtimeListener.register(this);
        realtimeClient.register();

        activeCount++;

        // Only the 0 → 1 transition starts the services. A stop still pending from an earlier
        // pause will see a count of 1 and do nothing.
        if (activeCount == 1) {
            PusherManager.getInstance(this).connect();
            LocationTracker.getInstance(this).start();
        }
    }


    @Override
    protected void onPause() {
        activeCount--;

        // Removing the pending runnable first leaves a single stop scheduled, 500 ms after the
        // latest pause.
        if (activeCount == 0) {
            handler.removeCallbacks(idleRunnable);
            handler.postDelayed(idleRunnable, 500);
        }

        realtimeListener.unregister(this);

        try {
            realtimeClient.unregister();
        } catch (Exception e) {
        }

        super.onPause();
    }

    //regular events
    public void onEvent(Wrappers.EmptyResult result) {
        // Arrives over the default EventBus. The result itself is not passed on; the API client's
        // handleEmptyResult is called, and an ApiException from it is dropped.
        try {
            getApiClient().handleEmptyResult();
        }catch(ApiException ex){

        }
    }

    public void onEvent(WifiSignalStrengthChanged mode) {

    }

    //handle connectivity changes
    public void onEvent(ConnectivityChanged mode) {
        // Offline, or Wi-Fi with no internet, tears down the realtime connection. Mobile data, or
        // Wi-Fi with internet, restores it. Any other status is ignored.
        switch (mode.getConnectivityStatus()) {
            case OFFLINE:
            case WIFI_CONNECTED_HAS_NO_INTERNET:
                PusherManager.getInstance(this).disconnect();

                // Not started when the disconnected screen is already current, so repeated offline
                // events don't stack copies of it.
                if (((MobileApplication) getApplication()).getCurrentActivityName().equals(BeldavexDisconnectedActivity.class.getName()) == false) {
                    startActivity(new Intent(this, BeldavexDisconnectedActivity.class));
                }
                break;

            case MOBILE_CONNECTED:
            case WIFI_CONNECTED_HAS_INTERNET:
                PusherManager pusherClient = PusherManager.getInstance(this);
                ConnectionState connectionState = pusherClient.getConnectionState();

                // Reconnects only when the client is neither connected nor already connecting or
                // reconnecting. The disconnect first clears whatever state remains before connect
                // is called.
                if (!pusherClient.isConnected() && connectionState != ConnectionState.CONNECTING && connectionState != ConnectionState.RECONNECTING) {
                    pusherClient.disconnect();
                    pusherClient.connect();
                }
                break;
        }
    }

    public void showDialog(String title, String message) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .negativeText(R.string.ok_upper)
                .show();
    }

    public void showDialog(String title, String message, final DialogInterface.OnClickListener listener) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .negativeText(R.string.ok_upper)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The listener receives null in place of a dialog, so it must not use its
                        // first argument.
                        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                    }
                }).show();
    }

    /**
     * Both arguments are string resource ids.
     */
    public void showDialogRes(int title, int message) {
        showDialog(getString(title), getString(message));
    }

    public CachedApi getApiClient() {
        return apiClient;
    }

    public boolean isTrackingEnabled() {
        return true;
    }

    public void showIntercomMessenger() {
        Intercom.client().displayMessenger();
    }

    public void trackEvent(String name) {
        // Exceptions from the analytics call are printed and not rethrown, so tracking failures
        // don't reach the caller.
        try {
            Analytics.with(this).track(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackEvent(String name, Properties properties) {
        try {
            Analytics.with(this).track(name, properties);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the recognised filter keys into properties under filter_* names and then tracks the
     * event. Numbers become decimal strings and booleans become "1" or "0". Unknown keys are
     * ignored. Any exception, for example a key holding the wrong JSON type, skips tracking for
     * the whole event.
     */
    public void trackFilterEvent(String name, Properties properties, JSONObject filters) {
        try {
            // A null argument gets a fresh Properties. A non-null one is written to in place, so
            // the caller's object gains the filter keys.
            Properties props = properties == null ? new Properties() : properties;

            if (filters != null) {
                Iterator<String> keys = filters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("CategoryId")) {
                        props.putValue("filter_category_ids", filters.getString(key));
                    } else if (key.equals("MinPrice")) {
                        props.putValue("filter_min_price", "" + filters.getInt(key));
                    } else if (key.equals("MaxPrice")) {
                        props.putValue("filter_max_price", "" + filters.getInt(key));
                    } else if (key.equals("MinDistance")) {
                        props.putValue("filter_min_distance", "" + filters.getInt(key));
                    } else if (key.equals("MaxDistance")) {
                        props.putValue("filter_max_distance", "" + filters.getInt(key));
                    } else if (key.equals("Favorite")) {
                        props.putValue("filter_favorite", filters.getBoolean(key) ? "1" : "0");
                    } else if (key.equals("RegionId")) {
                        props.putValue("filter_region_id", "" + filters.getInt(key));
                    } else if (key.equals("Salons")) {
                        JSONArray arr = filters.getJSONArray(key);
                        // Salons holds objects whose id fields are joined: [{"id":3},{"id":7}]
                        // gives "3,7". An empty array adds no property.
                        if (arr.length() > 0) {
                            String[] ids = new String[arr.length()];
                            for (int i = 0; i < arr.length(); i++) {
                                ids[i] = "" + arr.getJSONObject(i).getInt("id");
                            }
                            props.putValue("filter_salon_id", TextUtils.join(",", ids));
                        }
                    } else if (key.equals("Suburbs")) {
                        JSONArray arr = filters.getJSONArray(key);
                        // Suburbs holds plain ints: [12,5] gives "12,5". An empty array adds no
                        // property.
                        if (arr.length() > 0) {
                            String[] ids = new String[arr.length()];
                            for (int i = 0; i < arr.length(); i++) {
                                ids[i] = "" + arr.getInt(i);
                            }
                            props.putValue("filter_suburb_id", TextUtils.join(",", ids));
                        }
                    } else if (key.equals("SortOrder")) {
                        props.putValue("filter_sort_order", filters.getString(key));
                    } else if (key.equals("Date")) {
                        props.putValue("filter_time", filters.getString(key));
                    } else if (key.equals("CustomDates")) {
                        // Each entry is read as epoch milliseconds and formatted as yyyy-MM-dd in
                        // the device's default time zone. Unlike Salons and Suburbs, an empty
                        // array still adds an empty string.
                        JSONArray arr = filters.optJSONArray("CustomDates");
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        if (arr != null) {
                            String[] ids = new String[arr.length()];
                            for (int i = 0; i < arr.length(); i++) {
                                ids[i] = formatter.format(arr.getLong(i));
                            }
                            props.putValue("filter_custom_dates", TextUtils.join(",", ids));
                        }
                    } else if (key.equals("Vip")) {
                        props.putValue("filter_vip", filters.getBoolean(key) ? "1" : "0");
                    }
                }
            }

            // Reached only when every recognised key was read without an exception.
            trackEvent(name, props);
        } catch (Exception ex) {
        }
    }
}
