/*
 * Maps exceptions from network calls onto a NetworkException with a localized message, or returns
 * null when no mapping applies. An existing NetworkException passes through unchanged, an
 * ExecutionException is judged by its cause, and a VolleyError by its subtype. Connection errors
 * get the check-internet message; auth, parse, server and timeout errors get the network-problem
 * message. isKnownException separately tells whether an exception is one of four app exception
 * types.
 */
package com.jalleno.lib.android.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.MapsException;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.exceptions.NoDatabaseException;
import com.jalleno.lib.android.models.exceptions.RxWebServiceException;

import java.util.concurrent.ExecutionException;

public class ExceptionHandler {
    public static NetworkException checkIfNetworkException(Exception e, Context context) {
        if (e instanceof NetworkException) {
            return (NetworkException) e;
        } else if (e instanceof ExecutionException) {
            // A future wraps the real error in ExecutionException, so the cause is examined
            // instead; a null or non-Volley cause yields null.
            Throwable cause = e.getCause();
            return getNetworkException(context, cause);
        } else if (e instanceof VolleyError) {
            return getNetworkException(context, e);
        }

        return null;
    }

    private static NetworkException getNetworkException(Context context, Throwable throwable) {

        if (throwable instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) throwable;

            // Volley's NoConnectionError extends NetworkError, so both are caught by this first
            // test. A VolleyError of no listed subtype falls through to null.
            if (isNetworkError(volleyError)) {
                return new NetworkException(context.getString(R.string.please_check_internet));
            } else if (isServerError(volleyError)) {
                return new NetworkException(context.getString(R.string.network_problem));
            }
        }

        return null;
    }

    public static boolean isKnownException(Exception e) {
        return e instanceof NetworkException ||
                e instanceof RxWebServiceException ||
                e instanceof MapsException ||
                e instanceof NoDatabaseException;
    }

    private static boolean isServerError(VolleyError volleyError) {
        return volleyError instanceof AuthFailureError
                || volleyError instanceof ParseError
                || volleyError instanceof ServerError
                || volleyError instanceof TimeoutError;
    }

    private static boolean isNetworkError(VolleyError volleyError) {
        return volleyError instanceof NetworkError || volleyError instanceof NoConnectionError;
    }
}
