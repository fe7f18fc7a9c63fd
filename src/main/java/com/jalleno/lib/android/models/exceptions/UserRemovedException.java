package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when user with given credentials was removed.
 * 
 */
public class UserRemovedException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends RxWebServiceException; order catch blocks subclass first.
     */
    public UserRemovedException() {
    }

    public UserRemovedException(final String detailMessage) {
        super(detailMessage);
    }

}
