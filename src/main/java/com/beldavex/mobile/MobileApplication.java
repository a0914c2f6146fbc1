/*
 * Sets up process-wide libraries once when the app process starts, then keeps track of which
 * activity was resumed most recently. attachBaseContext installs MultiDex before onCreate runs.
 * onCreate then sets up vector drawable support, Intercom, Branch, Facebook, a TLS-configured
 * Picasso on older devices, Segment analytics with lifecycle events and ThreeTen time data. Last,
 * it registers the application as its own activity lifecycle listener. Only onActivityResumed does
 * any work: it stores the activity's class name, and getCurrentActivityName returns it.
 */
package com.beldavex.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.facebook.FacebookSdk;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.okhttp.OkHttpClient;
import com.beldavex.mobile.api.TlsSocketFactory;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;
import io.intercom.android.sdk.Intercom;

public class MobileApplication extends BranchApp implements Application.ActivityLifecycleCallbacks {

    /**
     * Fully qualified class name of the last activity to resume. It is null before any activity
     * resumes, and it is not cleared when that activity pauses or is destroyed.
     */
    private String currentActivityName;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can load during the initialization that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        Branch.getAutoInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Only on API level 21 and lower, Picasso gets an OkHttp client set up by
        // TlsSocketFactory. This has to happen before anything first uses the Picasso singleton.
        if (Build.VERSION.SDK_INT <= 21) {
            OkHttpClient client = new OkHttpClient();
            TlsSocketFactory.install(client);
            Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).downloader(new OkHttpDownloader(client)).build());
        }

        Analytics.setSingletonInstance(new Analytics.Builder(getApplicationContext(), "YOUR_SEGMENT_WRITE_KEY")
                .trackApplicationLifecycleEvents()
                .build());

        AndroidThreeTen.init(this);

        // Registered last, so the lifecycle callbacks only start after every library above has
        // been initialized.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Track the current activity
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns null until the first activity has resumed.
     */
    public String getCurrentActivityName() {
        return currentActivityName;
    }
}
