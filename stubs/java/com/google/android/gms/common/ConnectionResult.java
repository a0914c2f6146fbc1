// Stand-in for Play services' ConnectionResult (device service; not available here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
