/*
 * Holds one app-wide Volley request queue, created on the first getInstance call;
 * addToRequestQueue passes each request to it.
 */
package it.rawfish.virtualphone;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, tied to the application context.
 */
public class MySingleton {
    private static MySingleton sInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private MySingleton(Context context) {
        // The application context is stored so the static instance holds no activity; it must be
        // set before the queue below is built from it.
        mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized MySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MySingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
