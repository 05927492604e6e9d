/*
 * Keeps one Volley request queue for the whole process, plus an image loader built on that queue,
 * both created the first time getInstance is called. Screens send requests through
 * addToRequestQueue, which tags each one first, and load images through getImageLoader, whose
 * bitmaps go through a small in-memory cache keyed by URL.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, and an image loader that keeps recent bitmaps in
 * memory.
 */
public class AppSingleton {
    private static AppSingleton instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private AppSingleton(Context context) {
        // Uses the application context so the queue, which outlives any one screen, holds no
        // activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries rather than bytes, so it keeps at
            // most 20 bitmaps and drops the least recently used first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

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
     * Synchronized so two callers cannot both see null and build two queues. Once the instance
     * exists, the context passed to later calls is ignored.
     */
    public static synchronized AppSingleton getInstance(Context context) {
        if (instance == null)
            instance = new AppSingleton(context);
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }
}
