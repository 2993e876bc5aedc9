package com.veldavan.android.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, built on the application context, and an image
 * loader over it that keeps recent bitmaps in memory.
 */
public class VolleySingleton {

    private static final int CACHE_ENTRIES = 20;

    private static VolleySingleton instance;

    private Context appContext;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleySingleton(Context appContext) {
        this.appContext = appContext;
        // Volley.newRequestQueue builds the queue and starts it.
        requestQueue = Volley.newRequestQueue(appContext);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries here, since sizeOf is not overridden, so it holds 20 bitmaps
            // whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_ENTRIES);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two first calls made together build only one queue.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        // The application context keeps the queue from holding on to an activity.
        Context appContext = context.getApplicationContext();
        // A new application (as a host starts for each run) gets its own queue.
        if (instance == null || instance.appContext != appContext) {
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
