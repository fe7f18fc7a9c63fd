/*
 * Reads the drugs database response, whose payload holds a data hash and a file string under the
 * keys "data_hash" and "file".
 */
package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseDrugsDB extends BaseJsonResponse {

    private static final long serialVersionUID = 1L;

    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    /**
     * This and getFile return null when no payload was parsed, and otherwise the payload field as
     * read.
     */
    public String getDataHash() {

        return payload != null ? payload.dataHash : null;

    }

    public String getFile() {

        return payload != null ? payload.file : null;

    }

    public class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("data_hash")
        private String dataHash;

        @SerializedName("file")
        private String file;

    }

}
