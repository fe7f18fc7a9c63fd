/*
 * Pharmacy information response: the payload carries branding data, adverts, surgeries and drug
 * data, each beside its own hash string. The getters read the payload and return null for any of
 * these when no payload was parsed.
 */
package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponsePharmacyInformations extends BaseJsonResponse {

    private static final long serialVersionUID = -6234848613279463838L;

    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public BrandingData getBrandingData() {

        return payload != null ? payload.brandingData : null;

    }

    public String getBrandingHash() {

        return payload != null ? payload.brandingHash : null;

    }

    public String getAdvertHash() {

        return payload != null ? payload.advertHash : null;

    }

    /**
     * The adverts arrive as ResponseAdverts, a subclass of ArrayList, so they are returned as a
     * plain list without conversion.
     */
    public ArrayList<Advert> getAdvertData() {

        return payload != null ? payload.advertData : null;

    }

    public String getDrugsHash() {

        return payload != null ? payload.drugsHash : null;

    }

    /**
     * Like the adverts, the ResponseSurgeries list is returned as is, and is null when the payload
     * or its key is missing.
     */
    public ArrayList<Surgery> getSurgieres() {

        return payload != null ? payload.surgeries : null;

    }

    public class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("branding_data")
        private BrandingData brandingData;

        @SerializedName("advert_data")
        private ResponseAdverts advertData;

        /**
         * The drug data is one string under "drugs_data", kept separately from the "drugs_hash"
         * string.
         */
        @SerializedName("drugs_data")
        private String drugsData;

        @SerializedName("surgeries")
        private ResponseSurgeries surgeries;

        @SerializedName("branding_hash")
        private String brandingHash;

        @SerializedName("advert_hash")
        private String advertHash;

        @SerializedName("drugs_hash")
        private String drugsHash;

    }

}
