// Stand-in for the Maps SDK's CameraUpdate (map renderer; computes the new camera from the map's size).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;
    private static final int TILE_SIZE = 256;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? zoom : current.zoom);
        }
        // A map that has not been laid out yet is taken as one tile wide.
        int side = Math.min(width > 0 ? width : TILE_SIZE, height > 0 ? height : TILE_SIZE);
        int pixels = Math.max(1, side - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, lngSpan);
        float fit = span <= 0 ? MAX_ZOOM
                : (float) Math.min(MAX_ZOOM, Math.log(pixels * 360.0 / (TILE_SIZE * span)) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), Math.max(0f, fit));
    }
}
