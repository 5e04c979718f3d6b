/*
 * Turns a server order timestamp into the localized history item title, returning null when the
 * input is empty or does not parse.
 */
package ru.zenrenix.taxophone.provider.orders;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class OrderHistoryFormatter {

    /**
     * Fourteen digits, year through seconds; Locale.US keeps digit parsing independent of the
     * device locale.
     */
    private SimpleDateFormat createServerDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    private SimpleDateFormat createDisplayDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault());
    }

    public String formatOrderTitle(String dateString) {
        if (TextUtils.isEmpty(dateString)) return null;

        // Fresh formatters on each call, so no SimpleDateFormat state is shared between calls.
        SimpleDateFormat serverDateFormat = createServerDateFormat();
        SimpleDateFormat displayDateFormat = createDisplayDateFormat();

        try {
            Date orderDate = serverDateFormat.parse(dateString);
            // The shown date keeps day, month, year, hour and minute; the seconds are dropped.
            return String.format(
                    TaxophoneApplication.getInstance().getString(R.string.activity_orders_history_item_title),
                    displayDateFormat.format(orderDate)
            );
        } catch (ParseException e) {
            return null;
        }
    }
}
