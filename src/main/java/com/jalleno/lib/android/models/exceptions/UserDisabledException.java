package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when user with given credentials is disabled.
 * 
 */
public class UserDisabledException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Falls under RxWebServiceException handlers unless caught first.
     */
    public UserDisabledException() {
    }

    public UserDisabledException(final String detailMessage) {
        super(detailMessage);
    }

}
