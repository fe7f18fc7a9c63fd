package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when the user is in the rejected state.
 * 
 */
public class UserRejectedException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends RxWebServiceException; catch it before the base type to handle it separately.
     */
    public UserRejectedException() {
    }

    public UserRejectedException(final String detailMessage) {
        super(detailMessage);
    }

}
