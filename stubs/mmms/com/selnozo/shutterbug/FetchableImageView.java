/*
 * Stand-in for com.selnozo.shutterbug.FetchableImageView (the vendored Shutterbug image
 * library; only its utils.BitmapUtil is in the tree). An ImageView that loads the image at a URL
 * on a background thread, shows it, and tells its listener. A view that was given another URL in
 * the meantime (a recycled row) ignores the older result.
 */
package com.selnozo.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FetchableImageView extends ImageView {

    public interface FetchableImageViewListener {
        void onImageFetched(Bitmap bitmap, String url);

        void onImageFailure(String url);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private FetchableImageViewListener listener;
    private String url;

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FetchableImageViewListener listener) {
        this.listener = listener;
    }

    public void setImage(String url) {
        setImage(url, null, 0, 0);
    }

    public void setImage(String url, int width, int height) {
        setImage(url, null, width, height);
    }

    /**
     * Shows the placeholder (if any) until the image is loaded, decoded to about width x height
     * (0 keeps the full size).
     */
    public void setImage(final String url, Drawable placeholder, final int width, final int height) {
        this.url = url;
        if (placeholder != null) {
            setImageDrawable(placeholder);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, width, height);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(FetchableImageView.this.url)) {
                            return;
                        }
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                            if (listener != null) {
                                listener.onImageFetched(bitmap, url);
                            }
                        } else if (listener != null) {
                            listener.onImageFailure(url);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() >= 300) {
                    return null;
                }
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, length);
                }
                input.close();
                byte[] data = bytes.toByteArray();

                BitmapFactory.Options options = new BitmapFactory.Options();
                if (width > 0 && height > 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    int sampleSize = 1;
                    while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                        sampleSize *= 2;
                    }
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                }
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
