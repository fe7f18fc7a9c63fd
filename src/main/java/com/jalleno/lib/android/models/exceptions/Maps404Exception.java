/*
 * MapsException subtype with no added state. Its two constructors mirror those of MapsException.
 */
package com.jalleno.lib.android.models.exceptions;

public class Maps404Exception extends MapsException {

    private static final long serialVersionUID = 1L;

    public Maps404Exception() {
    }

    public Maps404Exception(final String detailMessage) {
        super(detailMessage);
    }

}
