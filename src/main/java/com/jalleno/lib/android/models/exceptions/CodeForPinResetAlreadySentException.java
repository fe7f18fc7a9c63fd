/*
 * Checked RxWebServiceException subtype with no extra state. The no-argument constructor leaves
 * the detail message null, and the other constructor forwards it.
 */
package com.jalleno.lib.android.models.exceptions;

public class CodeForPinResetAlreadySentException extends RxWebServiceException {

    private static final long serialVersionUID = 1L;

    public CodeForPinResetAlreadySentException() {
    }

    public CodeForPinResetAlreadySentException(final String detailMessage) {
        super(detailMessage);
    }

}
