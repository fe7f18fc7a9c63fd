package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope of every pharmacy server reply: {"status": int, "message": String, "payload": ...}.
 * Subclasses declare their own payload. The raw reply text is kept by GsonParser and is transient,
 * so it is never written back into JSON.
 */
public class BaseJsonResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    private transient String responseBody;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

}
