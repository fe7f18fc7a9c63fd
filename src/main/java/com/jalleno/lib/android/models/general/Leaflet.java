/*
 * Gson-mapped model extending CheckableItem whose @SerializedName annotations bind the JSON keys
 * Title and WebLink to its two fields. The fields have getters only and stay null when a key is
 * absent.
 */
package com.jalleno.lib.android.models.general;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Leaflet object
 *
 */
public class Leaflet extends CheckableItem implements Serializable {

    private static final long           serialVersionUID    = 1L;
    @SerializedName("Title")
    private String                      title;
    @SerializedName("WebLink")
    private String                      webLink;

    public String getTitle() {
        return title;
    }

    public String getWebLink() {
        return webLink;
    }

}
