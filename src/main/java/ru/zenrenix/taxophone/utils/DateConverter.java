package ru.zenrenix.taxophone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;

/**
 * Server times ("yyyyMMddHHmmss", the server's wall clock) and their texts.
 */
public class DateConverter {
    private static final String SERVER_PATTERN = "yyyyMMddHHmmss";

    public static String format(Date date) {
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US).format(date);
    }

    /**
     * Throws IllegalArgumentException for a text that is not a server time.
     */
    public static Date parse(String time) {
        try {
            return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * How long ago the order was created, e.g. "5 min" or "1 h 5 min".
     */
    public static String formatOrderTime(Order order) {
        long elapsed = new Date().getTime() - TimeZoneManager.getInstance().toLocalTime(parse(order.getCreatedTime())).getTime();
        long hours = TimeUnit.MILLISECONDS.toHours(Math.max(0, elapsed));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.max(0, elapsed)) - hours * 60;
        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        }
        return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    /**
     * The time the pre-order is for, as the clock of the order's time zone shows it ("dd.MM HH:mm").
     */
    public static String formatPriorTime(Order order) {
        Date moment = TimeZoneManager.getInstance().toLocalTime(parse(order.getSourceTime()));
        TimeZoneInfo zone = order.getTimeZoneInfo();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        if (zone != null) {
            format.setTimeZone(zone.getName() != null ? TimeZone.getTimeZone(zone.getName())
                    : TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", zone.getOffset() < 0 ? "-" : "+",
                    Math.abs(zone.getOffset()) / 60, Math.abs(zone.getOffset()) % 60)));
        }
        return format.format(moment);
    }
}
