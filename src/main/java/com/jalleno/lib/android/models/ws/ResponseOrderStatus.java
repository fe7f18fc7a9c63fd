/*
 * Order status response whose payload class declares no fields, so the payload only shows whether
 * one was present.
 */
package com.jalleno.lib.android.models.ws;

import java.io.Serializable;

public class ResponseOrderStatus extends BaseJsonResponse {

    private static final long serialVersionUID = 1L;

    private Payload payload;

    public Payload getPayload() {

        return payload;

    }

    private class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

    }

}
