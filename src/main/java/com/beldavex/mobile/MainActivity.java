/*
 * Launch screen that starts App Center analytics and crash reporting, creates the default
 * notification channel, resets CachedApi, shows a loading indicator and then routes the user. With
 * a "Test" extra it logs in using the Email and Password extras and opens home whatever the
 * outcome. Otherwise, when tracking is enabled, a configured API client sends the user straight to
 * HomeActivity while a background task loads support status into AppUtils static fields and
 * registers the device; an unconfigured client first loads the same status plus signup info, then
 * starts StartActivity with request code 1. onActivityResult installs the credentials saved to
 * preferences and opens home, or finishes when the result is not OK.
 */
package com.beldavex.mobile;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.beldavex.mobile.api.ApiException;
import com.beldavex.mobile.api.Venue;
import com.beldavex.mobile.home.HomeActivity;
import com.beldavex.mobile.login.StartActivity;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private View loadingStatus;

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String appSecret = "00000000-0000-0000-0000-000000000000";
        // App Center is started with its Analytics and Crashes services before the base class
        // onCreate runs.
        AppCenter.start(getApplication(), appSecret, Analytics.class, Crashes.class);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        createDefaultNotificationChannel();

        CachedApi.reset();

        loadingStatus = findViewById(R.id.loading_status);
        loadingStatus.setVisibility(View.VISIBLE);

        // Test path: credentials come from intent extras, any failure is swallowed, openHome runs
        // in onPostExecute either way, and the return skips the normal routing below.
        if (getIntent().getBooleanExtra("Test", false)) {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    try {
                        // params[0] is the Email extra and params[1] the Password extra, in the
                        // order passed to execute.
                        JSONObject obj = getApiClient().login(params[0], params[1]);

                        // Only api_user and api_key are stored here; the user id that
                        // LoginActivity also saves is not.
                        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.app_preferences_api_user), obj.getString("api_user"));
                        editor.putString(getString(R.string.app_preferences_api_key), obj.getString("api_key"));
                        editor.apply();

                        getApiClient().setApiUser(obj.getString("api_user"));
                        getApiClient().setApiKey(obj.getString("api_key"));
                    } catch(Exception ex) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    onLoginComplete(result);
                }

                protected void onLoginComplete(Void result) {
                    openHome();
                }
            }.execute(getIntent().getStringExtra("Email"), getIntent().getStringExtra("Password"));

            return;
        }
        if (isTrackingEnabled()) {
            // Home opens right away without waiting for this task, so the AppUtils fields it sets
            // may still be unset while HomeActivity starts.
            if (getApiClient().isConfigured()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return loadProfile(params);
                    }

                    protected Void loadProfile(Void... params) {
                        try {
                            JSONObject status = getApiClient().getSupportStatus();
                            if (status != null) {
                                JSONObject features = status.optJSONObject("features");
                                // country defaults to "AU"; loaded is true only when qcard is true
                                // and country equals "NZ" ignoring case, so qcard true with "nz"
                                // gives true, and qcard true with no country gives "AU" and false.
                                String country = status.optString("country", "AU");
                                if(features != null) {
                                    // Defaults to false when the autobook key is missing.
                                    AppUtils.logEnabled = features.optBoolean("autobook", false);

                                    AppUtils.loaded = features.optBoolean("qcard", false) && country.equalsIgnoreCase("NZ");
                                }
                            }

                            JSONArray hours = status.optJSONArray("hours");
                            // The list is replaced only for a non-empty array; a missing or empty
                            // one keeps whatever AppUtils.openingHours held before.
                            if (hours != null && hours.length() > 0) {
                                AppUtils.openingHours = new ArrayList<>();
                                for (int ii = 0; ii < hours.length(); ++ii) {
                                    AppUtils.openingHours.add(new Venue.OpeningHours(hours.optJSONObject(ii)));
                                }
                            }

                            // Inside the same try, so an exception while reading status skips
                            // device registration; every failure is passed to
                            // AppUtils.logException.
                            getApiClient().registerDevice();

                        } catch (Exception ex) {
                            AppUtils.logException(MainActivity.this, ex);
                        }

                        return null;
                    }
                }.execute();

                openHome();
            } else {
                // Loads status and signup info before StartActivity opens; the Boolean result is
                // always true and openStart ignores it.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return loadSignupInfo(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        openStart(result);
                    }

                    protected Boolean loadSignupInfo(Void... params) {
                        try {
                            JSONObject status = getApiClient().getSupportStatus();
                            if (status != null) {
                                JSONObject signup = status.optJSONObject("signup");
                                if (signup != null) {
                                    // optInt gives 0 when incentive is missing and optString gives
                                    // an empty string for a missing message.
                                    AppUtils.retryCount = signup.optInt("incentive");
                                    AppUtils.lastError = signup.optString("message");
                                }

                                JSONObject features = status.optJSONObject("features");
                                String country = status.optString("country", "AU");
                                if(features != null) {
                                    AppUtils.logEnabled = features.optBoolean("autobook", false);
                                    AppUtils.loaded = features.optBoolean("qcard", false) && country.equalsIgnoreCase("NZ");
                                }

                                JSONArray hours = status.optJSONArray("hours");
                                if (hours != null && hours.length() > 0) {
                                    AppUtils.openingHours = new ArrayList<>();
                                    for (int ii = 0; ii < hours.length(); ++ii) {
                                        AppUtils.openingHours.add(new Venue.OpeningHours(hours.optJSONObject(ii)));
                                    }
                                }
                            }
                        } catch (ApiException ex) {
                            // Only ApiException is caught and the task still returns true, so
                            // StartActivity opens even when the status request fails.
                            ex.printStackTrace();
                        }

                        return true;
                    }

                    protected void openStart(Boolean result) {
                        Intent intent = new Intent(MainActivity.this, StartActivity.class);
                        // Request code 1 is handled in onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Finishing after starting HomeActivity removes this launch screen from the back stack.
     */
    public void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        finish();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from StartActivity, started with request code 1 in openStart.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.app_preferences_file), Context.MODE_PRIVATE);

                // Both api_user and api_key must be non-empty; the "" default makes a missing key
                // fail the check.
                if (prefs.getString(getString(R.string.app_preferences_api_user), "").length() > 0 && prefs.getString(getString(R.string.app_preferences_api_key), "").length() > 0) {
                    String user = prefs.getString(getString(R.string.app_preferences_api_user), "");
                    String key = prefs.getString(getString(R.string.app_preferences_api_key), "");

                    getApiClient().setApiUser(user);
                    getApiClient().setApiKey(key);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return registerDeviceInBackground(params);
                        }

                        // Registration failures are swallowed, and openHome runs without waiting
                        // for this task.
                        protected Void registerDeviceInBackground(Void... params) {
                            try {
                                getApiClient().registerDevice();
                            } catch (Exception ex) {
                            }

                            return null;
                        }
                    }.execute();

                    openHome();
                }
            } else {
                // Any result other than RESULT_OK closes this activity.
                finish();
            }
        }
    }

    /**
     * Reads "gcm_registration_id" from the default shared preferences; a missing, empty or
     * unreadable value all give null, so callers see either null or a non-empty string.
     */
    public static String getGcmRegistrationId(Context context) {
        String registrationId = null;
        try {
            // Get the GCM registration id from the default shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            registrationId = prefs.getString("gcm_registration_id", null);
        }
        catch (Exception ex) {
            // Preferences could not be read, so there is no registration id
        }

        if (!TextUtils.isEmpty(registrationId)) {
            return registrationId;
        }

        return null;
    }

    private void createDefaultNotificationChannel() {
        // Notification channels exist only from API 26 (O); earlier versions skip this and post
        // without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence defaultChannelName = "default";
            String defaultChannelDescription = "default channel for beldavex notifications";
            // High importance lets notifications on this channel make a sound and appear as
            // heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String defaultChannelId = "default";
            NotificationChannel defaultChannel = new NotificationChannel(defaultChannelId, defaultChannelName, importance);
            defaultChannel.setDescription(defaultChannelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(defaultChannel);
        }
    }
}
