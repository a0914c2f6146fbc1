// Stand-in for android-maps-utils' ClusterItem (needs the Maps SDK; not available here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
