package org.torteren.enablevaani.helper;

import android.content.Context;

import com.android.volley.RequestQueue;

import org.torteren.enablevaani.App;

/**
 * Hands out the app's one Volley queue, the one App builds on the application context, so no
 * screen keeps a queue of its own.
 */
public class VolleyHelper {

    private final App app;

    private VolleyHelper(Context context) {
        app = (App) context.getApplicationContext();
    }

    public static VolleyHelper getInstance(Context context) {
        return new VolleyHelper(context);
    }

    public RequestQueue getRequestQueue() {
        return app.getRequestQueue();
    }
}
