/*
 * Unchecked subtype of Android's SQLiteException, so it can be thrown without a throws clause. The
 * constructors optionally set the message.
 */
package com.jalleno.lib.android.models.exceptions;

import android.database.sqlite.SQLiteException;

public class NoDatabaseException extends SQLiteException {

    private static final long serialVersionUID = 1L;

    public NoDatabaseException() {
    }

    public NoDatabaseException(final String error) {
        super(error);
    }

}
