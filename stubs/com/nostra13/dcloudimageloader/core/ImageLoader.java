/*
 * Loads each URI on one background thread with 10 s timeouts, then posts success or failure to the
 * main looper. There is no cache or configuration, onLoadingCancelled is never called, and every
 * view argument is null.
 */
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the image loader: fetches an image over HTTP on a background thread, decodes it,
 * and reports to the listener on the main thread.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(final String uri, final ImageLoadingListener listener) {
        listener.onLoadingStarted(uri, null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable cause = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() != 200) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    InputStream in = conn.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bitmap == null) {
                        throw new IOException("not an image");
                    }
                } catch (Throwable t) {
                    cause = t;
                }
                final Bitmap result = bitmap;
                final FailReason reason = cause == null ? null : new FailReason(cause);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            listener.onLoadingComplete(uri, null, result);
                        } else {
                            listener.onLoadingFailed(uri, null, reason);
                        }
                    }
                });
            }
        });
    }
}
