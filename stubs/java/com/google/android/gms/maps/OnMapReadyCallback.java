// Stand-in for the Maps SDK's OnMapReadyCallback (map renderer; not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
