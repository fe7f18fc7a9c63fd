package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A promotion page on Home: either an image (imageUrl, or a drawable for the built-in default) or
 * two lines of text drawn from the image builder. A tap opens url.
 */
public class Advert implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("is_image")
    private boolean isImage;

    @SerializedName("image_builder")
    private AdvertImageBuilder advertImageBuilder;

    /**
     * Only the default advert is built with a resource; a resource id is not kept in JSON.
     */
    private transient int imageFromResources;

    public Advert(String url, int imageFromResources, boolean isImage) {
        this.url = url;
        this.imageFromResources = imageFromResources;
        this.isImage = isImage;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isImage() {
        return isImage;
    }

    public int getImageFromResources() {
        return imageFromResources;
    }

    public AdvertImageBuilder getAdvertImageBuilder() {
        return advertImageBuilder;
    }

    /**
     * Text and colours of an advert that is not an image.
     */
    public class AdvertImageBuilder implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("line1")
        private String line1;

        @SerializedName("line2")
        private String line2;

        @SerializedName("font_color")
        private String fontColor;

        @SerializedName("background_color")
        private String backgroundColor;

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getFontColor() {
            return fontColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }
}
