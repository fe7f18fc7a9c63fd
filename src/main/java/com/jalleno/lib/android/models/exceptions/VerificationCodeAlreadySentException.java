/*
 * Checked RxWebServiceException subtype with no extra state. The no-argument constructor leaves
 * the message null, and the other passes it to the superclass.
 */
package com.jalleno.lib.android.models.exceptions;

public class VerificationCodeAlreadySentException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    public VerificationCodeAlreadySentException() {
    }

    public VerificationCodeAlreadySentException(final String detailMessage) {
        super(detailMessage);
    }

}
