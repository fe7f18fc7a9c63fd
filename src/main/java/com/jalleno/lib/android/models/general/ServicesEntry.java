/*
 * Models one feed entry as a bean with two inner classes: ServicesContent holds the address,
 * contact details, coordinates and distance, and ServicesType holds the kind of service. Both
 * inner classes are non-static, so each instance is tied to the ServicesEntry that created it.
 * ServiceMarker keeps a whole entry so that a tapped map marker can open it.
 */
package com.jalleno.lib.android.models.general;

import java.io.Serializable;

/**
 * One service (GP practice, hospital, optician or dentist) of an NHS services feed.
 */
public class ServicesEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Title, id and links stay null until set; content is not created here, so getContent returns
     * null on a new entry.
     */
    private String title;
    private String id;
    private ServicesContent content;
    private ServicesLink link;
    private ServicesLink alternativeLink;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ServicesContent getContent() {
        return content;
    }

    public void setContent(ServicesContent content) {
        this.content = content;
    }

    public ServicesLink getLink() {
        return link;
    }

    public void setLink(ServicesLink link) {
        this.link = link;
    }

    public ServicesLink getAlternativeLink() {
        return alternativeLink;
    }

    public void setAlternativeLink(ServicesLink alternativeLink) {
        this.alternativeLink = alternativeLink;
    }

    /**
     * The service's details. addressLine holds all address lines joined by "\n".
     */
    public class ServicesContent implements Serializable {

        /**
         * Serializing a content also writes its enclosing ServicesEntry through the hidden outer
         * reference, so that class must stay Serializable.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        private String addressLine;
        private String postcode;
        private String telephone;
        private String odsCode;
        /**
         * Stored as floats, so coordinates keep about seven significant digits: 51.50735 fits, but
         * further decimals are rounded.
         */
        private float latitude;
        private float longitude;
        /**
         * Distance is 0 until set; this class does not fix its unit.
         */
        private float distance;
        /**
         * Created along with the content, so getType never returns null. There is no setter, so
         * callers fill the type in place through its own setters, and creating it uses this
         * content's enclosing entry.
         */
        private ServicesType type = new ServicesType();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddressLine() {
            return addressLine;
        }

        public void setAddressLine(String addressLine) {
            this.addressLine = addressLine;
        }

        public String getPostcode() {
            return postcode;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        public String getOdsCode() {
            return odsCode;
        }

        public void setOdsCode(String odsCode) {
            this.odsCode = odsCode;
        }

        public float getLatitude() {
            return latitude;
        }

        public void setLatitude(float latitude) {
            this.latitude = latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public void setLongitude(float longitude) {
            this.longitude = longitude;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public ServicesType getType() {
            return type;
        }
    }

    /**
     * The kind of service: its code and its text, e.g. "GP" and "GP practice".
     */
    public class ServicesType implements Serializable {

        private static final long serialVersionUID = 1L;

        private String code;
        private String text;

        public void setCode(String code) {
            this.code = code;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
