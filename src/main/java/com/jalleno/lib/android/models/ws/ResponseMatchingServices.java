/*
 * A list of matching services that also carries a search phrase, which callers set and read
 * through the accessors.
 */
package com.jalleno.lib.android.models.ws;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseMatchingServices extends ArrayList<MatchingService> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchPhrase;

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }
}
