/*
 * Wraps the user-details response: the payload holds the user's profile parsed from the JSON keys,
 * and the getters read it. The name getters prefer separate forename and surname fields and fall
 * back to splitting the combined name at its first space. The birth date is turned from
 * day/month/year text into epoch milliseconds, and the user's surgery is a nested Surgery.
 */
package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;
import com.jalleno.lib.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class ResponseUserDetails extends BaseJsonResponse {

    private static final long serialVersionUID = 1L;

    private Payload payload;

    /**
     * Reads payload without a null check, as do setVerifyBy and getSurgery, so these need a parsed
     * payload.
     */
    public String getVerifyBy() {
        return payload.verifyBy;
    }

    public void setVerifyBy(String verifyBy) {
        this.payload.verifyBy = verifyBy;
    }

    public Surgery getSurgery(){
        return payload.surgery;
    }

    public Payload getPayload() {

        return payload;

    }

    /**
     * The String and list getters return null when no payload was parsed, the number getters 0.
     */
    public String getPharmacyId() {

        return payload != null ? payload.pharmacyId : null;

    }

    public String getPharmacyName() {

        return payload != null ? payload.pharmacyName : null;

    }

    public String getStatusOfUser() {

        return payload != null ? payload.status : null;

    }

    public int getMailConfirmed() {

        return payload != null ? payload.mailConfirmed : 0;

    }

    public int getSmsConfirmed() {

        return payload != null ? payload.smsConfirmed : 0;

    }

    public String getName() {

        return payload != null ? payload.name : null;

    }

    /**
     * Prefers the separate forename; otherwise it takes the combined name up to its first space,
     * so "First Middle Last" gives "First", and a name with no space is returned whole.
     */
    public String getFirstName() {

        String firstName = null;

        if (payload != null && payload.forename != null) {

            firstName = payload.forename;
        } else {

            String name = null;

            if (payload != null) {

                name = payload.name;

            }

            if (name != null) {

                // Only the first space counts; a leading space puts it at index 0 and gives an
                // empty first name.
                int position = name.indexOf(" ");

                if (position != -1) {

                    name = name.substring(0, position);

                }

            }

            firstName = name;

        }

        return firstName;

    }

    /**
     * Prefers the surname; otherwise it takes everything after the first space, so "First Middle
     * Last" gives "Middle Last", and a one-word name is returned whole here too.
     */
    public String getLastName() {

        String lastName = null;

        if (payload != null && payload.surname != null) {

            lastName = payload.surname;

        } else {

            String name = null;

            if (payload != null) {

                name = payload.name;

            }

            if (name != null) {

                int position = name.indexOf(" ");

                if (position != -1) {

                    name = name.substring(position + 1);

                }

            }

            lastName = name;

        }

        return lastName;

    }

    public String getAddress1() {

        return payload != null ? payload.address1 : null;

    }

    public String getAddress2() {

        return payload != null ? payload.address2 : null;

    }

    /**
     * Converts the stored text only when a payload exists.
     */
    public long getBirthDate() {

        return payload != null ? convertBirthDateToLong(payload.birthdate) : 0;

    }

    /**
     * Needs at least three slash-separated numbers with the day first; a null string, fewer parts
     * or non-digits make split, indexing or parseInt throw.
     */
    private long convertBirthDateToLong(String date) {

        String datePicked[] = date.split("/");

        Calendar calendar = Utils.getEmptyCalendar();

        // Part 2 is the year, part 1 the month and part 0 the day; Calendar months start at 0, so
        // a month part of "3" is set as index 2.
        calendar.set(Integer.parseInt(datePicked[2]), Integer.parseInt(datePicked[1]) - 1, Integer.parseInt(datePicked[0]));

        // Returns epoch milliseconds for that date, using the calendar from
        // Utils.getEmptyCalendar.
        return calendar.getTimeInMillis();

    }

    public int getGender() {

        return payload != null ? payload.sex : 0;

    }

    public String getMobileNumber() {

        return payload != null ? payload.phone : null;

    }

    public String getPostcode() {

        return payload != null ? payload.postcode : null;

    }

    public String getNhsNumber() {

        return payload != null ? payload.nhs : null;

    }

    public String getCountry() {

        return payload != null ? payload.country : null;

    }

    public ArrayList<String> getDevicesIds() {

        return payload != null ? payload.devices : null;

    }

    /**
     * Null only when the payload or the surgery is missing, since Surgery.getName turns a null
     * name into an empty string.
     */
    public String getSurgeryName() {

        return payload != null && payload.surgery != null ? payload.surgery.getName() : null;

    }

    public String getTitle() {

        return payload != null ? payload.title : null;

    }

    /**
     * Fields are filled from the JSON keys named in the annotations; absent keys leave strings and
     * lists null and numbers 0.
     */
    public class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("pharmacyid")
        private String pharmacyId;

        @SerializedName("pharmacyname")
        private String pharmacyName;

        @SerializedName("status")
        private String status;

        @SerializedName("mail_confirmed")
        private int mailConfirmed;

        @SerializedName("sms_confirmed")
        private int smsConfirmed;

        @SerializedName("title")
        private String title;

        @SerializedName("forename")
        private String forename;

        @SerializedName("surname")
        private String surname;

        @SerializedName("name")
        private String name;

        @SerializedName("address1")
        private String address1;

        @SerializedName("address2")
        private String address2;

        /**
         * Text in day/month/year order, as convertBirthDateToLong expects.
         */
        @SerializedName("birthdate")
        private String birthdate;

        @SerializedName("sex")
        private int sex;

        @SerializedName("phone")
        private String phone;

        @SerializedName("postcode")
        private String postcode;

        @SerializedName("nhs")
        private String nhs;

        @SerializedName("country")
        private String country;

        @SerializedName("devices")
        private ArrayList<String> devices;

        @SerializedName("surgery")
        private Surgery surgery;

        @SerializedName("verifyby")
        private String verifyBy;
    }
}
