/*
 * Hands out one object that owns the app's Volley request queue. getInstance builds it on the
 * first call and is synchronized, so concurrent first calls still make one queue; the context
 * passed on any later call is ignored.
 */
package pk.briralix.video.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public class MySingleton {

    /**
     * Static, so it lives until the process ends and every caller shares its queue.
     */
    private static MySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private MySingleton(Context context) {
        // The application context keeps the queue from holding on to an activity
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
