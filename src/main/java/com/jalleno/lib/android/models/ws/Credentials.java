package com.jalleno.lib.android.models.ws;

import java.io.Serializable;

/**
 * The user's pharmacy id, hashed PIN and e-mail. Never sent as JSON; the requests put each value
 * under its own key by hand.
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pharmacyId;

    private String pin;

    private String mail;

    public Credentials() {
    }

    public Credentials(String pharmacyId, String pin, String mail) {
        this.pharmacyId = pharmacyId;
        this.pin = pin;
        this.mail = mail;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
