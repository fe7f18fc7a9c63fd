/*
 * Gives a JSON array of adverts one serializable list type.
 */
package com.jalleno.lib.android.models.ws;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseAdverts extends ArrayList<Advert> implements Serializable {

    private static final long serialVersionUID = 1L;

}
