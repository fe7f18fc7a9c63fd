package com.jalleno.lib.android.models.exceptions;

/**
 * Exception thrown when adding new user to the app but the user already exists in the database.
 *
 */
public class ExistingUserException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists here, unlike the sibling exceptions.
     */
    public ExistingUserException(final String detailMessage) {
        super(detailMessage);
    }
}
