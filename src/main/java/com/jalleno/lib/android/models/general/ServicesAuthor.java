/*
 * Holds a feed author's name, URI and email as three independent nullable strings, filled through
 * setters and carried along by serialization.
 */
package com.jalleno.lib.android.models.general;

import java.io.Serializable;

/**
 * Author of a services feed.
 */
public class ServicesAuthor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String uri;
    private String email;

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
