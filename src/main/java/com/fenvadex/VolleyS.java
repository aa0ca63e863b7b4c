/*
 * Lazily builds one Volley RequestQueue for the whole process. It caches to a "volley" folder
 * under the app's cache directory and sends over HttpURLConnection. The queue is started once, in
 * the constructor.
 */
package com.fenvadex;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Una sola cola de peticiones Volley para toda la aplicacion.
 */
public class VolleyS {

    private static VolleyS instance;
    private final RequestQueue requestQueue;

    private VolleyS(Context context) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two queues.
     */
    public static synchronized VolleyS getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the static instance does not keep the caller's
            // activity alive.
            instance = new VolleyS(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
