/*
 * RxWebServiceException subtype with no extra state, built only with a detail message.
 */
package com.jalleno.lib.android.models.exceptions;

public class InvalidPinException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidPinException(final String detailMessage) {
        super(detailMessage);
    }
}
