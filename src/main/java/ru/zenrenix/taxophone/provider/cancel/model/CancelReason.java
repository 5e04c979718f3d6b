package ru.zenrenix.taxophone.provider.cancel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reason for cancelling an order: one of the service's list (id above 0, from
 * get_order_cancel_reasons), or a text the client typed (id 0).
 */
public class CancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;

    private transient String customText;
    private transient boolean selected;

    public CancelReason() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getComment() {
        return customText;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
