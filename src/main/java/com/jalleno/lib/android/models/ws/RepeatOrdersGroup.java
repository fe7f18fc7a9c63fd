/*
 * Holds one pharmacy's repeat orders as read from JSON: the list under key "pres" with the
 * pharmacy id and name, all fixed at construction.
 */
package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RepeatOrdersGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("pres")
    private final ArrayList<Repeat> repeats;

    @Expose
    @SerializedName("pharmacyid")
    private final String pharmacyId;

    @Expose
    @SerializedName("pharmacyname")
    private final String pharmacyName;

    /**
     * Returns the stored list itself, not a copy, so changes made through it are shared with this
     * group.
     */
    public ArrayList<Repeat> getRepeats() {

        return repeats;

    }

    public RepeatOrdersGroup(String pharmacyId, String pharmacyName, ArrayList<Repeat> repeats) {

        this.repeats = repeats;
        this.pharmacyId = pharmacyId;
        this.pharmacyName = pharmacyName;

    }

    /**
     * Yields only the pharmacy name, or null when none was set.
     */
    @Override
    public String toString() {

        return pharmacyName;

    }
}
