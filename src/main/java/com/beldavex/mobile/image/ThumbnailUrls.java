package com.beldavex.mobile.image;

import android.text.TextUtils;

/**
 * Builds the URL of a resized copy of an image: the image server scales it to the width and
 * height given as query parameters (a size of 0 keeps the aspect ratio) and, where asked,
 * compresses it to a JPEG quality.
 */
public class ThumbnailUrls {

    /**
     * Quality used when the caller names none.
     */
    private static final int DEFAULT_QUALITY = 80;

    /**
     * The image scaled to the size, in its own format. Null when there is no image URL.
     */
    public static String buildPlainUrl(String imageUrl, int width, int height) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        StringBuilder url = new StringBuilder(imageUrl).append(imageUrl.contains("?") ? '&' : '?');
        url.append("w=").append(Math.max(width, 0)).append("&h=").append(Math.max(height, 0));
        return url.toString();
    }

    /**
     * The image scaled to the size and compressed at the default quality.
     */
    public static String buildUrl(String imageUrl, int width, int height) {
        return buildUrlWithQuality(imageUrl, width, height, DEFAULT_QUALITY);
    }

    /**
     * The image scaled to the size and compressed at the given quality (1-100).
     */
    public static String buildUrlWithQuality(String imageUrl, int width, int height, int quality) {
        String url = buildPlainUrl(imageUrl, width, height);
        return url == null ? null : url + "&q=" + quality;
    }

    public static String getThumbnailUrl(String imageUrl, int width, int height) {
        return buildUrl(imageUrl, width, height);
    }

    public static String getThumbnailUrlWithQuality(String imageUrl, int width, int height, int quality) {
        return buildUrlWithQuality(imageUrl, width, height, quality);
    }
}
