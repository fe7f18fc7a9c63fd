package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One place matching a typed location: the text shown in the list and the services URI searched
 * when it is picked.
 */
public class MatchingService implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("text")
    private String text;

    @SerializedName("uri")
    private String uri;

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }
}
