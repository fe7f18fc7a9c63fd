/*
 * Sends a string body as UTF-8 JSON through Volley and returns the response body as a string.
 * getBody encodes the body given at construction, getHeaders supplies fixed JSON headers, and
 * parseNetworkResponse decodes the raw bytes as UTF-8 with cache headers read from the response.
 */
package com.jalleno.lib.android.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CustomStringRequest extends StringRequest {

    /**
     * Raw body text, possibly null; it is encoded only when Volley asks for the body.
     */
    private final String jsonRequest;

    public CustomStringRequest(int method, String url, String jsonRequest, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.jsonRequest = jsonRequest;
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        try {
            // A null body gives a null array, so the request is sent with no payload.
            body = jsonRequest == null ? null : jsonRequest.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built anew on each call, with no headers from the superclass merged in.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accept", "application/json, application/xml, application/x-sqlite3");
        params.put("Accept-Encoding", "utf-8");
        params.put("Content-Type", "application/json");
        params.put("Content-Encoding", "utf-8");

        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String result;
        try {
            result = new String(response.data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is rejected.
            result = new String(response.data);
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }
}
