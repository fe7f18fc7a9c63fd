/*
 * Runs blocking GET and POST calls through the app's shared Volley queue and returns the response
 * body as a string. One lazily created instance serves all callers; each call checks connectivity,
 * builds a CustomStringRequest with the encoded URL, applies no-cache and timeout settings, then
 * waits on a RequestFuture.
 */
package com.jalleno.lib.android.volley;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.ws.WebServicesRX;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

public class VolleyClient {

    protected static final String TAG = VolleyClient.class.getSimpleName();

    public static final String VOLLEY_WEBSERVICE_TAG = "volleyWebServiceTag";

    private static VolleyClient instance = null;

    public static VolleyClient getInstance() {
        if (instance == null) {
            instance = new VolleyClient();
        }

        return instance;
    }

    private VolleyClient() {
    }

    private String executeSyncRequest(Context context, String url, String postData, int method)
            throws InterruptedException, ExecutionException, NoConnectionError, MalformedURLException, URISyntaxException {

        // Fails with NoConnectionError before anything is queued when no network is reported.
        if (!Utils.isNetworkAvailable(context)) {
            throw new NoConnectionError();
        }

        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is both success and error listener, so a failed request surfaces from get()
        // wrapped in an ExecutionException.
        CustomStringRequest request = new CustomStringRequest(method, Utils.encodeUrl(url), postData, future, future);

        setUpRequest(request, url);

        // Linking the request lets the future cancel it; get() then blocks the calling thread
        // until a result or error arrives.
        future.setRequest(App.getInstance().getRequestQueue().add(request));
        return future.get();
    }

    private void setUpRequest(CustomStringRequest request, String url) {
        request.setShouldCache(false);
        request.setTag(VOLLEY_WEBSERVICE_TAG);

        // No retries; the "all repeats" service gets a longer timeout
        if (url.equals(WebServicesRX.getAllRepeatsUrl())) {
            // Zero retries means a single attempt, timed out after 30000 ms here or 20000 ms
            // otherwise; this check uses the URL before encoding.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    public String getSync(Context context, String url, String jsonBody)
            throws NoConnectionError, MalformedURLException, InterruptedException, ExecutionException, URISyntaxException {
        // The body is passed on even for GET, so a non-null jsonBody is still offered to Volley.
        return executeSyncRequest(context, url, jsonBody, Request.Method.GET);
    }

    public String postSync(Context context, String url, String jsonBody)
            throws NoConnectionError, MalformedURLException, InterruptedException, ExecutionException, URISyntaxException {
        return executeSyncRequest(context, url, jsonBody, Request.Method.POST);
    }
}
