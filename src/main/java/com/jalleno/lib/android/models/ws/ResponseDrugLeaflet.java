/*
 * Gives a list of Leaflet items one serializable type, so a JSON array parses straight into it.
 */
package com.jalleno.lib.android.models.ws;

import com.jalleno.lib.android.models.general.Leaflet;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseDrugLeaflet extends ArrayList<Leaflet> implements Serializable {

    private static final long serialVersionUID = 1L;

}
