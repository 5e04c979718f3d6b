/*
 * Gson model of one card; each getter returns its field as parsed, so a key missing from the JSON
 * yields null rather than an empty string.
 */
package ru.zenrenix.taxophone.provider.discounts.model;

import com.google.gson.annotations.SerializedName;

/**
 * A discount or guide card of the customization's "discounts" list.
 */
public class Discount {

    @SerializedName("title")
    private String title;
    @SerializedName("text")
    private String text;
    @SerializedName("image_url")
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
