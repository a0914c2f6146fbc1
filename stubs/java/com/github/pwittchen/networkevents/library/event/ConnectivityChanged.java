// Stand-in for NetworkEvents' ConnectivityChanged event (connectivity helper; not available here).
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

public class ConnectivityChanged {
    private final ConnectivityStatus status;

    public ConnectivityChanged(ConnectivityStatus status) {
        this.status = status;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return status;
    }
}
