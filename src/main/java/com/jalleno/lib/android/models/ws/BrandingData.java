/*
 * Gson-mapped model of the pharmacy's branding reply, with three inner classes for colours, weekly
 * hours and bank holidays. Apart from setAppearance and the colour setters, values are read-only
 * after parsing. The address getter joins its parts on demand. Each bank holiday parses its date
 * text into a midnight calendar whenever isHolidayToday is asked.
 */
package com.jalleno.lib.android.models.ws;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalleno.lib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The pharmacy's details and look, sent as "branding_data" and kept in preferences as the same
 * JSON.
 */
public class BrandingData implements Serializable {

    /**
     * Fixed at 1, because Java serialization rejects stored copies whose value differs; changing
     * it makes older serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("pharmacy_name")
    private String pharmacyName;

    @SerializedName("branch_name")
    private String branchName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("website")
    private String website;

    @SerializedName("facebook")
    private String facebookLink;

    @SerializedName("twitter")
    private String twitterLink;

    @SerializedName("additional_info")
    private String additionalInfo;

    @SerializedName("pharmacist1")
    private String pharmacist1;

    @SerializedName("pharmacist2")
    private String pharmacist2;

    @SerializedName("address1")
    private String address1;

    @SerializedName("address2")
    private String address2;

    @SerializedName("city")
    private String city;

    @SerializedName("postcode")
    private String postcode;

    /**
     * Null when the reply has no services key, since, unlike openingHours, it has no initial
     * value.
     */
    @SerializedName("services")
    private ArrayList<String> services;

    /**
     * Monday first, one entry per day. Empty, never null, in the default branding the App seeds,
     * because the pharmacy details screens read it without a check.
     */
    @SerializedName("opening_hours")
    private ArrayList<OpeningHoursForGivenDay> openingHours = new ArrayList<>();

    /**
     * Null when the key is absent, like services.
     */
    @SerializedName("bank_holidays")
    private ArrayList<BankHoliday> bankHolidays;

    /**
     * May be null when absent; setAppearance swaps the whole object.
     */
    @SerializedName("appearance")
    private Appearance appearance;

    public String getPharmacyName() {
        return pharmacyName;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getPharmacist1() {
        return pharmacist1;
    }

    public String getPharmacist2() {
        return pharmacist2;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getPostcode() {
        return postcode;
    }

    public ArrayList<String> getServices() {
        return services;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes stay in this object.
     */
    public ArrayList<OpeningHoursForGivenDay> getOpeningHours() {
        return openingHours;
    }

    public ArrayList<BankHoliday> getBankHolidays() {
        return bankHolidays;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    /**
     * The non-empty parts of address1, address2, city and postcode, one per line. Never null; empty
     * when no part is set.
     */
    public StringBuilder getFormattedPharmacyAddress() {
        // Example: address1 "1 High St", address2 "", city "Leeds" and postcode "LS1 1AA" give "1
        // High St\nLeeds\nLS1 1AA", with the empty second line skipped. The builder is returned so
        // a caller can append to it.
        StringBuilder address = new StringBuilder();
        String[] parts = {address1, address2, city, postcode};
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // Checking the built length rather than the loop position keeps out a leading
                // newline when address1 is empty.
                if (address.length() > 0) {
                    address.append("\n");
                }
                address.append(part);
            }
        }
        return address;
    }

    /**
     * Colours as "#RRGGBB" strings, and the logo shown on the splash screen and in the drawer.
     */
    public class Appearance implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("primary_color")
        private String primaryColor;

        @SerializedName("secondary_color")
        private String secondaryColor;

        @SerializedName("font_color")
        private String fontColor;

        @SerializedName("splash_url")
        private String splashUrl;

        public String getPrimaryColor() {
            return primaryColor;
        }

        /**
         * The text is stored as given; no colour format is checked here.
         */
        public void setPrimaryColor(String primaryColor) {
            this.primaryColor = primaryColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }

        public void setSecondaryColor(String secondaryColor) {
            this.secondaryColor = secondaryColor;
        }

        public String getFontColor() {
            return fontColor;
        }

        public void setFontColor(String fontColor) {
            this.fontColor = fontColor;
        }

        public String getSplashUrl() {
            return splashUrl;
        }
    }

    /**
     * Hours of one weekday; name is the English day name, e.g. "Monday". Hours are shown as sent,
     * e.g. "09:00".
     */
    public class OpeningHoursForGivenDay implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Matched as text; nothing in this class maps it to a weekday number.
         */
        @SerializedName("name")
        private String name;

        @SerializedName("open")
        private String open;

        @SerializedName("close")
        private String close;

        @SerializedName("closed")
        private boolean closed;

        public String getName() {
            return name;
        }

        public String getOpen() {
            return open;
        }

        public String getClose() {
            return close;
        }

        public boolean isClosed() {
            return closed;
        }
    }

    /**
     * Hours of one bank holiday; date is "dd/MM/yyyy".
     */
    public class BankHoliday implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("date")
        private String date;

        @SerializedName("open")
        private String openHour;

        @SerializedName("close")
        private String closeHour;

        @SerializedName("closed")
        private boolean closed;

        public String getOpenHour() {
            return openHour;
        }

        public String getCloseHour() {
            return closeHour;
        }

        /**
         * Read by toString(Context) to choose the closed text over the hours.
         */
        public boolean isClosed() {
            return closed;
        }

        /**
         * True when the holiday's midnight, in the device time zone, lies between the two bounds,
         * both included. A missing or malformed date is never today.
         */
        public boolean isHolidayToday(GregorianCalendar from, GregorianCalendar to) {
            // A new calendar is parsed from the date text on each call.
            GregorianCalendar holiday = getDate();
            // Compared as instants, so from must be the day's start: a from of today 10:00 lies
            // after the holiday's 00:00 and gives false.
            return holiday != null && !holiday.before(from) && !holiday.after(to);
        }

        /**
         * Turns date into a calendar at local midnight, or null when the date is missing, is not
         * three slash-separated parts, or is not numeric.
         */
        private GregorianCalendar getDate() {
            if (date == null) {
                return null;
            }
            // "25/12/2024" splits into three parts; "2024-12-25" gives one part and yields null.
            String[] parts = date.trim().split("/");
            if (parts.length != 3) {
                return null;
            }
            try {
                // The no-argument calendar uses the device time zone; clear() drops the current
                // time of day, so only the set date remains, at midnight.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.clear();
                // Calendar months start at 0, so "12" becomes 11, December. The calendar is
                // lenient, so 32/01/2024 rolls over to 1 February 2024 instead of failing.
                calendar.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                return calendar;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * "25/12/2024: 10:00 - 16:00", or the date followed by the closed text.
         */
        public String toString(Context context) {
            // The open and close hours are left out when closed is set, even if the reply sent
            // them.
            return date + ": " + (closed ? context.getString(R.string.closed) : openHour + " - " + closeHour);
        }
    }
}
