package com.cyronor.rbsss.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class HttpRequestVolley {

    public static final String TAG = "HttpRequestVolley";

    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static int DISK_IMAGECACHE_QUALITY = 100;
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;

    public static int MY_TIMEOUT = 5000;
    public static float MY_DEFAULT_BACKOFF_MULT = 1f;
    public static int MY_DEFAULT_MAX_RETRIES = 1;

    private RequestQueue mRequestQueue;

    private static HttpRequestVolley mInstance;
    private static Context mAppContext;

    public static HttpRequestVolley getInstance(Context context) {
        mAppContext = context;
        if (mInstance == null) {
            mInstance = new HttpRequestVolley();
        }
        return mInstance;
    }

    /**
     * Return the {@link RequestQueue}
     * instance if the instance is null, creates an instance.
     *
     * @return the {@link RequestQueue}
     * instance if the instance is null, creates an instance.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mAppContext);
        }
        return mRequestQueue;
    }

    /**
     * Add a {@link Request} to
     * the global {@link RequestQueue}
     *
     * @param request a request
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    /**
     * Adds the specified request to the global
     * queue, if tag is specified
     * then it is used else
     * {@link HttpRequestVolley#TAG} is used.
     *
     * @param req the request
     * @param tag the tag for request
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // clear cache before each request
        getRequestQueue().getCache().clear();
        getRequestQueue().add(req);
    }

    /**
     * Cancels all pending requests by filter
     *
     * @param tag the request tag
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
