package ru.zenrenix.taxophone.provider.timezone;

import android.text.format.DateFormat;

import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;

/**
 * Server time and time zones. "Server time" is the server's wall clock held in a device-zone
 * Date: the device time shifted by the server's lead. The lead is measured by syncServerTime
 * (get_server_time); until then it is the server zone offset (customization server_time_zone)
 * minus the device zone offset. The current zone is the one found for the draft's departure,
 * or the server zone while none is found.
 */
public class TimeZoneManager {

    private static volatile TimeZoneManager instance;

    private Long serverLeadMillis;
    private TimeZoneInfo currentTimeZone;

    public static class TimeZoneException extends Exception {
        public TimeZoneException() {
        }
    }

    private TimeZoneManager() {
    }

    public static TimeZoneManager getInstance() {
        if (instance == null) {
            synchronized (TimeZoneManager.class) {
                if (instance == null) {
                    instance = new TimeZoneManager();
                }
            }
        }
        return instance;
    }

    private long getServerLead() {
        if (serverLeadMillis != null) {
            return serverLeadMillis;
        }
        int deviceOffset = TimeZoneUtils.getTimeZoneOffsetMinutes(Calendar.getInstance());
        return (ServerTimeZoneHelper.getServerTimeZoneOffset() - deviceOffset) * 60000L;
    }

    /**
     * Fetches the server time and keeps the server's lead over the device clock.
     */
    public Single<Date> syncServerTime() {
        return Single.fromCallable(TimeZoneRepository::fetchServerTime)
                .doOnSuccess(serverTime -> serverLeadMillis = serverTime.getTime() - System.currentTimeMillis());
    }

    // The server zone, named like "GMT+03:00".
    public TimeZoneInfo getDefaultTimeZone() {
        int offset = ServerTimeZoneHelper.getServerTimeZoneOffset();
        String name = String.format(Locale.US, "GMT%s%02d:%02d", offset >= 0 ? "+" : "-", Math.abs(offset) / 60, Math.abs(offset) % 60);
        return new TimeZoneInfo(name, offset);
    }

    public TimeZoneInfo getCurrentTimeZone() {
        return currentTimeZone != null ? currentTimeZone : getDefaultTimeZone();
    }

    /**
     * The zone at the draft's departure; it becomes the current zone.
     */
    public Single<TimeZoneInfo> getTimeZoneObservable() {
        return TimeZoneRepository.observeTimeZone().doOnSuccess(timeZone -> currentTimeZone = timeZone);
    }

    // The zone at the current order's departure.
    public Single<TimeZoneInfo> fetchTimeZone() {
        return TimeZoneRepository.observeTripTimeZone();
    }

    public Date toServerTime(Date date) {
        return new Date(date.getTime() + getServerLead());
    }

    public Calendar toServerTime(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.setTimeInMillis(calendar.getTimeInMillis() + getServerLead());
        return result;
    }

    public Date toLocalTime(Date date) {
        return new Date(date.getTime() - getServerLead());
    }

    public Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    // The UTC offset, in minutes, of the server clock at the calendar's time.
    public int getOffsetMinutes(Calendar calendar) {
        return TimeZoneUtils.getTimeZoneOffsetMinutes(calendar) + (int) Math.round(getServerLead() / 60000.0);
    }

    // Order times are whole minutes.
    public Date convertDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * source_time of a new order, yyyyMMddHHmmss: the server time now for an order "now", the
     * draft's time in the current zone for a pre-order.
     */
    public String getSourceTime(OrderDraft draft) {
        if (draft.isEditable()) {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(toServerTime(new Date()));
        }
        return TimeZoneUtils.formatOrderTime(draft);
    }

    public String formatDate(Date date) {
        return DateFormat.getDateFormat(TaxophoneApplication.getAppContext()).format(date) + ", "
                + DateFormat.getTimeFormat(TaxophoneApplication.getAppContext()).format(date);
    }

    // A pre-order whose time has passed on the server clock.
    public boolean isOrderInPast() {
        return TimeZoneUtils.isExpired(toServerTime(new Date()));
    }

    /**
     * The order's time (yyyyMMddHHmmss) moved from the order's zone into the current zone; the
     * time as it is when it cannot be read.
     */
    public String convertTime(Order order) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return format.format(TimeZoneUtils.applyZoneOffset(format.parse(order.getOrderTime()), order));
        } catch (ParseException e) {
            return order.getOrderTime();
        }
    }
}
