package ru.zenrenix.taxophone.provider.news.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A news item of get_news. The date is yyyyMMddHHmmss. The read flag is set by NewsStore.
 */
public class News {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("text")
    private String text;
    @SerializedName("date")
    private String date;

    private transient boolean read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    // HTML body.
    public String getText() {
        return text;
    }

    // In the device's date format; the raw value when it cannot be read.
    public String formatDate(Context context) {
        try {
            return DateFormat.getDateFormat(context).format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
