/*
 * decode fetches the full body with download and turns it into one full-size Bitmap. When the
 * bytes are not an image, it throws an IOException that names the URI. download is shared with
 * RemoteRegionDecoder.init, so both paths apply the same status check and read the whole response
 * into memory.
 */
package com.beldavex.mobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-image decoder for the zoomable photo view: downloads the image at an http(s) URI and
 * decodes it.
 */
public class ThumbnailBitmapLoader implements ImageDecoder {

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        byte[] data = download(uri);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Image could not be decoded: " + uri);
        }
        return bitmap;
    }

    /**
     * The bytes at the URI; an error status is thrown as an IOException.
     */
    static byte[] download(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            int status = connection.getResponseCode();
            // Only 200 passes; a 204 or 304 is thrown just like a 404.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + uri);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; until then each chunk of up to 8192 bytes is
            // appended.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // This sits in finally so the connection is released even when the status check
            // throws.
            connection.disconnect();
        }
    }
}
