package com.jalleno.lib.android.models.ws;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's details as typed in the details form, sent through Gson as the nomination and
 * user-details requests. The keys follow the user-details reply. The first/last name setters and
 * the forename/surname setters fill the same fields, so each name is written once.
 */
public class Nomination implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("title")
    private String title;

    @SerializedName("forename")
    private String forename;

    @SerializedName("surname")
    private String surname;

    @SerializedName("address1")
    private String address1;

    @SerializedName("address2")
    private String address2;

    @SerializedName("postcode")
    private String postcode;

    @SerializedName("nhs")
    private String nhsNumber;

    @SerializedName("phone")
    private String mobileNumber;

    @SerializedName("mail")
    private String emailAddress;

    /**
     * 0 = female, 1 = male.
     */
    @SerializedName("sex")
    private int gender;

    /**
     * "mail" or "sms".
     */
    @SerializedName("verifyby")
    private String verifyBy;

    @SerializedName("country")
    private String country;

    @SerializedName("pin")
    private String pin;

    @SerializedName("pharmacyid")
    private String pharmacyId;

    @SerializedName("surgery")
    private Surgery surgery;

    /**
     * "new" or "old".
     */
    @SerializedName("mode")
    private String mode;

    /**
     * Milliseconds; the requests replace it with a "dd/MM/yyyy" text.
     */
    @SerializedName("birthdate")
    private long birthDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return forename;
    }

    public void setFirstName(String firstName) {
        this.forename = firstName;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getLastName() {
        return surname;
    }

    public void setLastName(String lastName) {
        this.surname = lastName;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * First and last name joined by a space, e.g. "John Smith".
     */
    public String getFullName() {
        return (forename != null ? forename : "") + " " + (surname != null ? surname : "");
    }

    public void setAddressLines1(String address1) {
        this.address1 = address1;
    }

    public void setAddressLines2(String address2) {
        this.address2 = address2;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setNhsNumber(String nhsNumber) {
        this.nhsNumber = nhsNumber;
    }

    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setVerifyBy(String verifyBy) {
        this.verifyBy = verifyBy;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setSurgery(Surgery surgery) {
        this.surgery = surgery;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * True when every detail the update request sends equals the stored user details. Null and
     * empty texts count as equal, the country ignores case, and any sex but 1 (male) is female.
     * Null details are never equal.
     */
    public boolean isEqual(ResponseUserDetails details) {
        if (details == null || details.getPayload() == null) {
            return false;
        }
        Surgery detailsSurgery = details.getSurgery();
        return isSame(title, details.getTitle())
                && isSame(forename, details.getFirstName())
                && isSame(surname, details.getLastName())
                && isSame(address1, details.getAddress1())
                && isSame(address2, details.getAddress2())
                && isSame(postcode, details.getPostcode())
                && isSame(nhsNumber, details.getNhsNumber())
                && isSame(mobileNumber, details.getMobileNumber())
                && (country != null ? country : "").equalsIgnoreCase(details.getCountry() != null ? details.getCountry() : "")
                && (gender == 1) == (details.getGender() == 1)
                && birthDate == details.getBirthDate()
                && isSame(surgery != null ? surgery.getName() : null, detailsSurgery != null ? detailsSurgery.getName() : null)
                && isSame(surgery != null ? surgery.getAddress() : null, detailsSurgery != null ? detailsSurgery.getAddress() : null);
    }

    private static boolean isSame(String first, String second) {
        return TextUtils.equals(first != null ? first : "", second != null ? second : "");
    }
}
