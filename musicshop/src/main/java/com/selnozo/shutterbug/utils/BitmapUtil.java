package com.selnozo.shutterbug.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that decode in two passes: bounds first, then pixels at a reduced sample size.
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Calculates the sample size used to decode a bitmap close to the requested size.
     *
     * @param options   Bitmap options holding the raw bitmap dimensions.
     * @param reqWidth  The width of the view that will display the bitmap.
     * @param reqHeight The height of the view that will display the bitmap.
     * @return The scale factor.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The shorter side picks the factor: a 4000x3000 image requested at 800x600 gives
        // round(3000/600) = 5, which the decoder rounds down to 4, giving 1000x750.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height;
            final int halfWidth = width;
            if (halfWidth > halfHeight) {
                // This can be 0 (a height of 200 requested at 600 rounds to 0); the decoder treats
                // values below 1 as 1. A requested size of 0 yields Integer.MAX_VALUE.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        // A failed bounds pass leaves -1 dimensions, so the result is then 1.
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second pass also returns null without decoding pixels.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromBase64String(String imageData, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoded once and reused by both passes; malformed padding throws
        // IllegalArgumentException.
        byte[] data = Base64.decode(imageData, Base64.DEFAULT);
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The bounds pass must read no more than 2 MiB, or reset() throws IOException and no bitmap is
     * decoded.
     */
    public static Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight) throws IOException {
        // Buffered so the stream can be reset after reading the bounds
        BufferedInputStream bis = new BufferedInputStream(is, 2 * 1024 * 1024);
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bis.mark(2 * 1024 * 1024);
            BitmapFactory.decodeStream(bis, null, options);
            bis.reset();

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeStream(bis, null, options);
        } finally {
            // Closing also closes the caller's stream; a close failure is only logged, and the
            // decoded bitmap is still returned.
            try {
                bis.close();
            } catch (IOException e) {
                Log.e("BitmapUtil", "IOException", e);
            }
        }
    }

    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
