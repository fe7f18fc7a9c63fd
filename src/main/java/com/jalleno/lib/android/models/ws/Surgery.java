/*
 * Models a surgery with a name, phone, postcode, nacscode, five address lines and a combined
 * address string, all mapped from JSON keys. The combined address is built either in the
 * five-argument constructor, which splits the incoming text into lines, or lazily in getAddress
 * from the lines and postcode. Once built it stays cached until rebuildAddress or
 * clearSurgeryDetails empties it, so changes made through the line setters show only after a
 * rebuild.
 */
package com.jalleno.lib.android.models.ws;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalleno.lib.android.models.general.CheckableItem;

import java.io.Serializable;

public class Surgery extends CheckableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    private String name;

    /**
     * Address lines, phone, postcode and nacscode start as empty strings rather than null on any
     * object built through these constructors.
     */
    @SerializedName("address1")
    private String address1 = "";

    @SerializedName("address2")
    private String address2 = "";

    @SerializedName("address3")
    private String address3 = "";

    @SerializedName("address4")
    private String address4 = "";

    @SerializedName("address5")
    private String address5 = "";

    @SerializedName("phone")
    private String phone = "";

    @SerializedName("postcode")
    private String postcode = "";

    @SerializedName("nacscode")
    private String nacscode = "";

    /**
     * Cached combined address; getAddress rebuilds it from the parts only while it is null or
     * empty.
     */
    @SerializedName("address")
    private String address;

    @SerializedName("selected_from_search")
    private Boolean selectedFromSearch = false;

    public Surgery() {
    }

    /**
     * The address text is split on newlines into at most five line fields; extra lines are dropped
     * from those fields but stay in the combined address. For example, address "A\nB" with
     * postcode "P" gives address1 "A", address2 "B" and a combined address of "A\nB\nP".
     */
    public Surgery(String name, String address, String postcode, String phone, String nacscode) {

        this.name = name;
        this.postcode = postcode;
        this.nacscode = nacscode;
        this.phone = phone;

        StringBuilder joinedAddress = new StringBuilder();

        if (!TextUtils.isEmpty(address)) {

            joinedAddress.append(address + '\n');

            String splittedAddress[] = address.split("\n");

            int i = 0;

            for (String adressPart : splittedAddress) {

                switch (i) {

                    case 0:
                        this.address1 = adressPart;
                        break;

                    case 1:
                        this.address2 = adressPart;
                        break;

                    case 2:
                        this.address3 = adressPart;
                        break;

                    case 3:
                        this.address4 = adressPart;
                        break;

                    case 4:
                        this.address5 = adressPart;
                        break;

                    default:
                        break;

                }

                i++;

            }

        }

        // With an empty address, the combined address ends up as the postcode alone.
        if (!TextUtils.isEmpty(postcode)) {

            joinedAddress.append(postcode);

        }

        // Trim drops the newline left after the address text when the postcode is empty.
        this.address = joinedAddress.toString().trim();

    }

    /**
     * Never returns null: a missing name comes back as an empty string.
     */
    public String getName() {

        return name != null ? name : "";

    }

    public void setName(String name) {

        this.name = name;

    }

    public String getAddress() {

        // Rebuilds only when nothing is cached: each non-empty line is followed by a newline, the
        // postcode comes last, and trim removes the final newline when there is no postcode. If
        // every part is empty, the result stays empty and is rebuilt on each call.
        if (TextUtils.isEmpty(address)) {

            StringBuilder stringBuilder = new StringBuilder();

            if (!TextUtils.isEmpty(address1)) {

                stringBuilder.append(address1 + '\n');

            }

            if (!TextUtils.isEmpty(address2)) {

                stringBuilder.append(address2 + '\n');

            }

            if (!TextUtils.isEmpty(address3)) {

                stringBuilder.append(address3 + '\n');

            }

            if (!TextUtils.isEmpty(address4)) {

                stringBuilder.append(address4 + '\n');

            }

            if (!TextUtils.isEmpty(address5)) {

                stringBuilder.append(address5 + '\n');

            }

            if (!TextUtils.isEmpty(postcode)) {

                stringBuilder.append(postcode);

            }

            address = stringBuilder.toString().trim();

        }

        return address;

    }
    
    /**
     * Empties every address part, the cached address, the phone, postcode and nacscode, but keeps
     * the name and the selected-from-search flag.
     */
    public void clearSurgeryDetails() {
    	
    	address = "";
    	
        address1 = "";

        address2 = "";

        address3 = "";

        address4 = "";

        address5 = "";

        phone = "";

        postcode = "";
        
        nacscode = "";
    	
    }

    public String getAddress1() {
        return address1;
    }

    /**
     * Clearing the cache first forces getAddress to rebuild from the current lines and postcode,
     * which the line setters alone do not do.
     */
    public String rebuildAddress(){

        address = "";

        return getAddress();

    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getAddress4() {
        return address4;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public String getAddress5() {
        return address5;
    }

    public void setAddress5(String address5) {
        this.address5 = address5;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getNacscode() {
        return nacscode;
    }

    public void setNacscode(String nacscode) {
        this.nacscode = nacscode;
    }

    public Boolean getSelectedFromSearch() {
        return selectedFromSearch;
    }

    public void setSelectedFromSearch(Boolean selectedFromSearch) {
        this.selectedFromSearch = selectedFromSearch;
    }
}
