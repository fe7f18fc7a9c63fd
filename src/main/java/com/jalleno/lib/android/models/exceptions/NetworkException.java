package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when network is not found.
 * 
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, but not an RxWebServiceException, so service-error handlers do not catch it.
     */
    public NetworkException() {
    }

    public NetworkException(final String detailMessage) {
        super(detailMessage);
    }

}
