package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when the terms and conditions have not been reviewed by the user.
 * 
 */
public class TermsAndConditionsException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Subclass of RxWebServiceException, so it is caught with the other service errors.
     */
    public TermsAndConditionsException() {
    }

    public TermsAndConditionsException(final String detailMessage) {
        super(detailMessage);
    }

}
