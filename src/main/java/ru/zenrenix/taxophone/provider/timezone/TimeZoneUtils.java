/*
 * Static helpers that move dates between three zones: the device zone, the zone currently selected
 * in TimeZoneManager, and the zone stored on the order draft through getPaymentMethod, or on a
 * placed order. Most methods read the shared order draft from OrderRepository, so their result
 * depends on its editable or read-only flag. Zone offsets are whole minutes east of UTC.
 * subtractOffset and addOffset instead take a fractional number of hours and also apply the device
 * correction from getOffsetDifference.
 */
package ru.zenrenix.taxophone.provider.timezone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;

public class TimeZoneUtils {

    /**
     * Возвращает разницу в минутах между смещением таймзоны устройства и текущей выбранной таймзоной,
     * если черновик заказа доступен только для чтения.
     *
     * @return Смещение таймзоны относительно времени устройства
     */
    private static int getOffsetDifference() {

        OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        // Outside a read-only draft no correction is applied and the result is 0.
        if (orderDraft != null && orderDraft.isReadOnly()) {
            TimeZoneInfo currentTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
            TimeZoneInfo currentTimeZoneDevice = new TimeZoneInfo(getTimeZoneOffsetMinutes(Calendar.getInstance()));

            if (!currentTimeZone.equals(currentTimeZoneDevice)) {
                // Device offset minus selected offset, for example device 180 and selected 420
                // give -240 minutes. Because equals compares offsets only, equal offsets already
                // mean 0.
                return currentTimeZoneDevice.getOffset() - currentTimeZone.getOffset();
            }
        }

        return 0;
    }

    /**
     * @return Возвращает дату черновика в формате yyyyMMddHHmmss, сдвинутую на разницу между текущей таймзоной
     * и таймзоной черновика; иначе - отформатированную дату черновика.
     */
    public static String formatOrderTime(OrderDraft orderDraft) {
        TimeZoneInfo currentTimeZoneResolver = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo paymentMethodTimeZoneResolver = orderDraft.getPaymentMethod();

        // The shift applies only to a non-editable draft whose zone differs from the selected one.
        // Every other case uses the draft's own formatted date.
        if (!orderDraft.isEditable() && currentTimeZoneResolver != null && paymentMethodTimeZoneResolver != null &&
                !currentTimeZoneResolver.equals(paymentMethodTimeZoneResolver)) {

            // Selected minus draft offset. With selected 180 and draft 420 the date moves back 240
            // minutes.
            int offset = currentTimeZoneResolver.getOffset() - paymentMethodTimeZoneResolver.getOffset();
            Calendar futureZoneDate = Calendar.getInstance();
            // Without a draft date the current device time is formatted unshifted.
            if (orderDraft.getDate() != null) {
                futureZoneDate.setTime(orderDraft.getDate());
                futureZoneDate.add(Calendar.MINUTE, offset);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return dateFormat.format(futureZoneDate.getTime());
        }

        return orderDraft.getFormattedDate();
    }

    /**
     * Округляет время до следующих пяти минут.
     *
     * @param calendar Объект календаря для модификации.
     * @return Тот же объект, который был передан в метод.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        // Example: minute 07 gives 7 % 5 = 2, so 3 minutes are added to reach 10. Minute 00 or 55
        // is left as is. Seconds are not cleared, and the passed calendar is mutated.
        int countMinutesToNext = calendar.get(Calendar.MINUTE) % 5;
        if (countMinutesToNext != 0) {
            calendar.add(Calendar.MINUTE, 5 - countMinutesToNext);
        }
        return calendar;
    }

    /**
     * @return Вычитает из даты смещение в часах и разницу таймзон из {@link #getOffsetDifference()}.
     */
    public static Date subtractOffset(Date date, double offset) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The offset is split into whole hours and a minute remainder. For 5.5 this gives 5 hours
        // and 30 minutes, and for -3.5 it gives -3 hours and -30 minutes, so both signs subtract
        // correctly.
        int offsetHours = (int) offset;
        calendar.add(Calendar.HOUR_OF_DAY, -offsetHours);
        double offsetMinutes = (offset - offsetHours) * 60;
        // The device correction is subtracted together with the minute remainder.
        calendar.add(Calendar.MINUTE, -((int) Math.round(offsetMinutes)) - getOffsetDifference());

        return calendar.getTime();
    }

    /**
     * @return Сдвигает дату на разницу между таймзоной заказа и текущей выбранной таймзоной
     */
    public static Date applyZoneOffset(Date date, Order order) {

        if (order == null) {
            return date;
        }

        TimeZoneInfo currentTimeZoneResolver = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo orderTimeZoneResolver = order.getTimeZoneInfo();

        if (currentTimeZoneResolver != null && orderTimeZoneResolver != null && !currentTimeZoneResolver.equals(orderTimeZoneResolver)) {
            // Order minus selected offset. With order 420 and selected 180 the date moves forward
            // 240 minutes.
            int offset = orderTimeZoneResolver.getOffset() - currentTimeZoneResolver.getOffset();

            Calendar futureZoneDate = Calendar.getInstance();
            // A null date is replaced by the current time before the shift.
            if (date != null) {
                futureZoneDate.setTime(date);
            }
            futureZoneDate.add(Calendar.MINUTE, offset);

            return futureZoneDate.getTime();
        }

        return date;
    }

    public static void updateCurrentTimeZone(TimeZoneInfo timeZone) {
        OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        // Expects a draft to exist, because it is dereferenced without a check.
        TimeZoneInfo targetTimeZone = orderDraft.getPaymentMethod();

        if (targetTimeZone != null && !targetTimeZone.equals(timeZone)) {
            // When the zones differ, the draft's date is reset to the current server time and the
            // draft becomes editable again.
            Date date = TimeZoneManager.getInstance().toServerTime(Calendar.getInstance()).getTime();

            orderDraft.setEditable(true);
            orderDraft.setDate(date);
        }
    }

    public static boolean isExpired(Date orderDate) {

        // Only non-editable drafts can expire; editable ones always return false.
        if (!OrderRepository.getInstance().getOrderData().isEditable()) {
            OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
            TimeZoneInfo currentTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
            TimeZoneInfo targetTimeZone = orderDraft.getPaymentMethod();

            Calendar calendar = Calendar.getInstance();
            Date date = orderDraft.getDate();

            // The draft date is shifted only when the selected zone is east of the draft zone.
            // With selected 420 and draft 180 it moves forward 240 minutes; otherwise it is used
            // unshifted, or the current time is used if it is null.
            if (currentTimeZone != null && targetTimeZone != null && currentTimeZone.compareOffset(targetTimeZone) > 0) {
                int offset = currentTimeZone.getOffset() - targetTimeZone.getOffset();

                if (date != null) {
                    calendar.setTime(date);
                    calendar.add(Calendar.MINUTE, offset);
                }
            } else {
                if (date != null) {
                    calendar.setTime(date);
                }
            }

            // Expired means the resulting moment is strictly before orderDate.
            return calendar.getTime().compareTo(orderDate) < 0;
        }

        return false;
    }

    /**
     * @return Возвращает смещение таймзоны календаря относительно UTC, в минутах
     */
    public static int getTimeZoneOffsetMinutes(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }

        // Uses the zone rule at the calendar's own instant, so daylight saving is included.
        // Integer division truncates, for example 10800000 ms gives 180.
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000 / 60;
    }

    public static String formatGmtOffset(TimeZoneInfo timeZoneResolver) {
        if (timeZoneResolver == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeZoneResolver.getOffset());

        // тут почему-то смещение прибавляется к текущему времени
        int utcOffset = timeZoneResolver.getOffset() * 60 * 1000;
        // Example: offset 330 gives 19800000 ms, which is 5 hours and 330 % 60 = 30 minutes, so
        // "GMT+05:30". For -330 the abs calls give "GMT-05:30".
        String hours = String.format(Locale.US, "%02d", Math.abs((utcOffset / (1000 * 60 * 60))));
        String minutes = String.format(Locale.US, "%02d", Math.abs((utcOffset / (1000 * 60) % 60)));

        String offsetGMT = "GMT" + (utcOffset >= 0 ? "+" : "-") + hours + ":" + minutes;
        String zoneName = timeZoneResolver.getName();

        // The name is appended only when it does not already equal the GMT string, compared
        // ignoring case.
        if (zoneName.toLowerCase().equals(offsetGMT.toLowerCase())) {
            return offsetGMT;
        }

        return offsetGMT + " " + zoneName;
    }

    /**
     * @return Добавляет к дате смещение в часах и разницу таймзон из {@link #getOffsetDifference()}.
     */
    public static Date addOffset(Date date, double offset) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Mirror of subtractOffset. The hour part, the rounded minute remainder and the device
        // correction are all added.
        int offsetHours = (int) offset;
        calendar.add(Calendar.HOUR_OF_DAY, offsetHours);
        double offsetMinutes = (offset - offsetHours) * 60;
        calendar.add(Calendar.MINUTE, ((int) Math.round(offsetMinutes)) + getOffsetDifference());

        return calendar.getTime();
    }

    private static Calendar applyTimeZoneDifference(Calendar calendar) {
        TimeZoneInfo targetTimeZone = OrderRepository.getInstance().getOrderData().getPaymentMethod();
        TimeZoneInfo currentTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo currentTimeZoneDevice = new TimeZoneInfo(getTimeZoneOffsetMinutes(Calendar.getInstance()));

        int difference = 0;

        // The two steps net out to target minus selected offset. For example, device 180, selected
        // 420 and draft 300 give -240, then -(180 - 300) = +120, so -120. This needs both the
        // draft and the selected zone to be non-null.
        if (!currentTimeZone.equals(currentTimeZoneDevice)) {
            difference = currentTimeZoneDevice.getOffset() - currentTimeZone.getOffset();
        }

        if (!targetTimeZone.equals(currentTimeZoneDevice)) {
            difference -= (currentTimeZoneDevice.getOffset() - targetTimeZone.getOffset());
        }

        if (difference != 0) {
            calendar.add(Calendar.MINUTE, difference);
        }

        return calendar;
    }

    /**
     * Создает календарь с датой после {@link #subtractOffset(Date, double)} и применяет к нему разницу
     * между таймзонами устройства, текущей выбранной и черновика заказа.
     */
    public static Calendar toCalendarWithOffset(Date date, double offset) {
        Calendar futureZoneDate = Calendar.getInstance();
        // The subtractOffset step already includes the read-only device correction before the zone
        // difference is added.
        futureZoneDate.setTime(subtractOffset(date, offset));

        return applyTimeZoneDifference(futureZoneDate);
    }

}
