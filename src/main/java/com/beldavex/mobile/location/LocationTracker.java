/*
 * Keeps one process-wide tracker of device location, built on the Google Play services fused
 * location provider. start connects a GoogleApiClient; once connected, and if fine location
 * permission is granted, it requests balanced-power updates. Each update becomes lastLocation, is
 * saved as JSON in shared preferences and is passed to every registered callback. getLastLocation
 * answers from memory, then the fused provider, then the saved preference, then a fixed point. A
 * one-shot callback from requestSingleLocation removes itself after its first delivery.
 */
package com.beldavex.mobile.location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.beldavex.mobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTracker
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

    private final Context appContext;

    private GoogleApiClient client;
    private Location lastLocation;

    private Set<LocationCallback> callbacks = new HashSet<LocationCallback>();

    /**
     * Runs on the looper of the thread that created the tracker; it defers removing one-shot
     * callbacks until the delivery loop has finished.
     */
    private Handler handler = new Handler();

    private final SharedPreferences prefs;

    private LocationTracker(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.app_preferences_file),
                Context.MODE_PRIVATE);
    }

    private static LocationTracker instance;

    /**
     * Creates the tracker on the first call; later calls return that same instance and ignore
     * their context argument.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null) instance = new LocationTracker(context);
        return instance;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public Location getLastLocation(boolean getStored) {
        // Once lastLocation is set, every later call returns it unchanged. The provider is asked
        // only while it is null, permission is granted and the client is connected.
        if (lastLocation == null && ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && isConnected()) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
        }

        // getStored allows a fallback to the location saved by the last update, rebuilt under a
        // generic provider name; a saved value that cannot be read is ignored.
        if (lastLocation == null && getStored) {
            if (prefs.contains("LastLocation")) {
                try {
                    JSONObject locationObject =
                            new JSONObject(prefs.getString("LastLocation", null));
                    lastLocation = new Location("BELDAVEX");
                    lastLocation.setLatitude(locationObject.getDouble("latitude"));
                    lastLocation.setLongitude(locationObject.getDouble("longitude"));
                }
                catch (Exception ignore) {}
            }
        }

        // Fixed fallback location when running on an emulator
        if (lastLocation == null && Build.FINGERPRINT.contains("generic")) {
            lastLocation = new Location("BELDAVEX");
            lastLocation.setLatitude(-36.84581731);
            lastLocation.setLongitude(174.75542307);
        }

        return lastLocation;
    }

    public void requestSingleLocation(final LocationCallback callback) {
        final LocationCallback self = new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                callback.onLocation(location);

                // Removal is posted instead of done here because this runs inside the loop over
                // callbacks, where removing from the set would break the iteration.
                final LocationCallback self = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeCallback(self);
                    }
                });
            }
        };

        // The callback fires only on the next update from the listener; it is never called with a
        // cached location.
        addCallback(self);
    }

    public void start() {
        connect();
    }

    /**
     * Before start, client is null, and the resulting exception is swallowed, so stop does
     * nothing.
     */
    public void stop() {
        try {
            if (client.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
                client.disconnect();
                Log.d("BELDAVEX", "Location manager stopped");
            }
            else if (client.isConnecting()) {
                client.disconnect();
                Log.d("BELDAVEX", "Location manager stopped");
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Synchronized so that concurrent start calls build only one client. Checking both the
     * connected and the connecting state avoids a second connect while one is under way.
     */
    private synchronized void connect() {
        if (client == null) {
            client = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (!client.isConnected() && !client.isConnecting()) {
            client.connect();
        }

        Log.d("BELDAVEX", "Location manager started");
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each update replaces lastLocation and persists it for getLastLocation(true) after a restart.
     * Callbacks are notified while the set's lock is held, so add and remove on other threads wait
     * until delivery ends, and a throwing callback does not stop the others.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;

                try {
                    JSONObject locationObject = new JSONObject();
                    locationObject.put("latitude", location.getLatitude());
                    locationObject.put("longitude", location.getLongitude());
                    prefs.edit().putString("LastLocation", locationObject.toString()).apply();
                }
                catch (JSONException ignore) {}

                synchronized (callbacks) {
                    for (LocationCallback callback : callbacks) {
                        try {
                            callback.onLocation(location);
                        }
                        catch (Exception ignore) {
                            // Ignore bad single callback
                        }
                    }
                }

                Log.d("BELDAVEX", String.format("location %.6f,%.6f",
                        location.getLatitude(), location.getLongitude()));
            }
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // Without the permission at connect time, no updates are requested on this connection, and
        // callbacks receive nothing until a later onConnected.
        if (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for an update every 5 minutes (300000 ms) but accepts them as often as every 60
            // s (60000 ms) when they are available sooner.
            LocationRequest locationRequest =
                    new LocationRequest()
                            .setInterval(300000L)
                            .setFastestInterval(60000L)
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest,
                    locationListener);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; a successful reconnect calls onConnected again, which requests
        // updates again.
        client.connect();
    }

    public void addCallback(LocationCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(LocationCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public interface LocationCallback {
        void onLocation(Location location);
    }
}
