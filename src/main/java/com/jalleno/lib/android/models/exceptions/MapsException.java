/*
 * Checked exception for map service failures that has an optional detail message and two public
 * integer constants.
 */
package com.jalleno.lib.android.models.exceptions;

/**
 * Exception for maps services.
 * 
 */
public class MapsException extends Exception {

    /**
     * These are the standard HTTP status values 404 (Not Found) and 400 (Bad Request), kept as
     * public constants. Nothing in this class reads them.
     */
    public static final int SERVICES_NOT_FOUND = 404;
    public static final int BAD_REQUEST = 400;

    private static final long serialVersionUID = 1L;

    public MapsException() {
    }

    public MapsException(final String detailMessage) {
        super(detailMessage);
    }

}
