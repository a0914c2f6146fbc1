// Stand-in for static-maps-api's StaticMap (Static Maps URL builder; not available here).
package com.mypopsy.maps;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the map's size, scale, center, zoom, markers and key, and toURL joins them as query
 * parameters after the base URL, percent-encoding only the key.
 */
public class StaticMap {
    private static final String BASE_URL = "https://maps.googleapis.com/maps/api/staticmap";

    private final List<String> markers = new ArrayList<>();
    private String key;
    private String center;
    private int width;
    private int height;
    private int zoom = -1;
    private int scale = 1;

    public StaticMap key(String key) {
        this.key = key;
        return this;
    }

    public StaticMap center(double latitude, double longitude) {
        center = latitude + "," + longitude;
        return this;
    }

    public StaticMap size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public StaticMap zoom(int zoom) {
        this.zoom = zoom;
        return this;
    }

    public StaticMap scale(int scale) {
        this.scale = scale;
        return this;
    }

    public StaticMap marker(double latitude, double longitude) {
        markers.add(latitude + "," + longitude);
        return this;
    }

    /** The base URL is the system property staticmap.url when set, else the Static Maps endpoint. */
    public URL toURL() {
        StringBuilder url = new StringBuilder(System.getProperty("staticmap.url", BASE_URL));
        url.append("?size=").append(width).append('x').append(height).append("&scale=").append(scale);
        if (center != null) {
            url.append("&center=").append(center);
        }
        if (zoom >= 0) {
            url.append("&zoom=").append(zoom);
        }
        for (String marker : markers) {
            url.append("&markers=").append(marker);
        }
        try {
            if (key != null) {
                url.append("&key=").append(URLEncoder.encode(key, "UTF-8"));
            }
            return new URL(url.toString());
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
