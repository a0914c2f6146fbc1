package com.beldavex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The host's part. Robolectric uses this class in place of MobileApplication (its Test-prefix rule).
 * Android grants an app its install-time permissions before it starts, and starts each run in a fresh
 * process; Robolectric keeps the statics of the previous test's app, so the analytics singleton that
 * MobileApplication creates once per process is cleared first.
 */
public class TestMobileApplication extends MobileApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        super.onCreate();
    }
}
