package com.obmeren.sdk.bscanner.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the SDK. The context only matters on the first call.
 */
public class VolleyHelper {
    private static VolleyHelper mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private VolleyHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyHelper(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * A null retry policy keeps Volley's default one.
     */
    public <T> void addToRequestQueue(Request<T> request, RetryPolicy retryPolicy) {
        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        getRequestQueue().add(request);
    }
}
