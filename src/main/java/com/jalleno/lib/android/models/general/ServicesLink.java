package com.jalleno.lib.android.models.general;

import java.io.Serializable;

/**
 * A feed or entry link: its address and content type.
 */
public class ServicesLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String href;
    private final String type;

    public ServicesLink(String href, String type) {
        this.href = href;
        this.type = type;
    }
}
