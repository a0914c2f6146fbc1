// Stand-in for NetworkEvents' NetworkEvents (connectivity helper; checks the connection and posts each change to the bus).
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.github.pwittchen.networkevents.library.event.WifiSignalStrengthChanged;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkEvents {
    private final Context context;
    private final BusWrapper bus;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String pingHost;
    private int pingPort;
    private int pingTimeout;
    private boolean internetCheck;
    private BroadcastReceiver receiver;

    public NetworkEvents(Context context, BusWrapper bus) {
        this.context = context;
        this.bus = bus;
    }

    public NetworkEvents setPingParameters(String host, int port, int timeoutInMs) {
        pingHost = host;
        pingPort = port;
        pingTimeout = timeoutInMs;
        return this;
    }

    public NetworkEvents enableInternetCheck() {
        internetCheck = true;
        return this;
    }

    /** Posts the current status at once, then on every connectivity broadcast until unregister. */
    public void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
                    bus.post(new WifiSignalStrengthChanged());
                } else {
                    postStatus(this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        postStatus(receiver);
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** The check may ping, so it runs off the main thread; the event is posted on the main thread. */
    private void postStatus(final BroadcastReceiver from) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ConnectivityStatus status = checkStatus();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver == from) {
                            bus.post(new ConnectivityChanged(status));
                        }
                    }
                });
            }
        }).start();
    }

    private ConnectivityStatus checkStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.OFFLINE;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityStatus.MOBILE_CONNECTED;
        }
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return ConnectivityStatus.UNKNOWN;
        }
        // With the check enabled but no setPingParameters call, this reports plain WIFI_CONNECTED,
        // whereas the library pings its default host.
        if (!internetCheck || pingHost == null) {
            return ConnectivityStatus.WIFI_CONNECTED;
        }
        return ping() ? ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET : ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET;
    }

    private boolean ping() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(pingHost, pingPort), pingTimeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
