/*
 * Request body for pharmacy information. Each value is set separately through its setter and is
 * read back only by Gson, under the key named on its field.
 */
package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the pharmacy information request. Gson writes only the non-null fields.
 */
public class RequestPharmacyInformations implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("advert_hash")
    private String advertHash;

    @SerializedName("branding_hash")
    private String brandingHash;

    /**
     * Sent under "deviceid", all lower case, as the field name is written.
     */
    @SerializedName("deviceid")
    private String deviceid;

    @SerializedName("model")
    private String model;

    @SerializedName("pharmacyid")
    private String pharmacyId;

    @SerializedName("os")
    private String os;

    /**
     * No getters exist, so these values leave the object only through Gson serialization.
     */
    public void setAdvertHash(String advertHash) {
        this.advertHash = advertHash;
    }

    public void setBrandingHash(String brandingHash) {
        this.brandingHash = brandingHash;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
