/*
 * init fetches the whole image with ThumbnailBitmapLoader.download and wraps the bytes in a
 * BitmapRegionDecoder, returning its width and height. decodeRegion then cuts each tile from that
 * one decoder, so the image is fetched once per init. decodeRegion, isReady and recycle all reach
 * the decoder field under decoderLock, so a tile decode never overlaps a recycle. decodeRegion
 * needs a successful init first.
 */
package com.beldavex.mobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

/**
 * Tile decoder for the zoomable photo view: downloads the image at an http(s) URI once and decodes
 * the regions the view asks for.
 */
public class RemoteRegionDecoder implements ImageRegionDecoder {

    private final Object decoderLock = new Object();
    private BitmapRegionDecoder decoder;

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        // Downloading outside the lock keeps a slow fetch from blocking isReady and recycle.
        byte[] data = ThumbnailBitmapLoader.download(uri);
        synchronized (decoderLock) {
            decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            return new Point(decoder.getWidth(), decoder.getHeight());
        }
    }

    @Override
    public Bitmap decodeRegion(Rect rect, int sampleSize) {
        synchronized (decoderLock) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With sampleSize 4, a 1024 by 1024 rect comes back as a 256 by 256 bitmap.
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decoder.decodeRegion(rect, options);
            if (bitmap == null) {
                throw new RuntimeException("Region could not be decoded");
            }
            return bitmap;
        }
    }

    @Override
    public boolean isReady() {
        synchronized (decoderLock) {
            return decoder != null && !decoder.isRecycled();
        }
    }

    @Override
    public void recycle() {
        synchronized (decoderLock) {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }
}
