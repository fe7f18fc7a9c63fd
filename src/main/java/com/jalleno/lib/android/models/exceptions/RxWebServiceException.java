package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when there is a problem during interacting with our services.
 * 
 */
public class RxWebServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked base type; every service exception here extends it, so one catch covers them all.
     */
    public RxWebServiceException() {
    }

    public RxWebServiceException(final String detailMessage) {
        super(detailMessage);
    }

}
