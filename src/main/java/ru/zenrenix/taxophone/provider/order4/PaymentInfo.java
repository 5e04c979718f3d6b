/*
 * Holds the money, time and distance figures of a finished trip. The constructor takes these
 * values and derives a payment type string from them once. The duration and distance text methods
 * format values for display through the application's string resources and TextFormatter.
 */
package ru.zenrenix.taxophone.provider.order4;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.TextFormatter;

public class PaymentInfo implements Serializable {
    private String paymentType;
    private String label;
    private String cardId;
    private double fixedPrice;
    private double bonusSum;
    private double cashlessSum;
    private double discountSum;
    private double cardSum;
    private long durationSeconds;
    private double distance;

    public PaymentInfo(double fixedPrice, double bonusSum, double cashlessSum, double discountSum, double cardSum, long durationSeconds, double distance) {
        this.fixedPrice = fixedPrice;
        this.bonusSum = bonusSum;
        this.cashlessSum = cashlessSum;
        this.discountSum = discountSum;
        this.cardSum = cardSum;
        this.durationSeconds = durationSeconds;
        this.distance = distance;

        // Must run after the sums are assigned, because the result is read from them. It is not
        // recomputed later, since the sums have no setters.
        computePaymentType();
    }

    /**
     * Checks run in order: card, then bonus with cashless, then cashless, then cash. For example,
     * card 0, bonus 50 and cashless 100 give "cashless_n_cash", while bonus 50 with cashless 0
     * gives "cash". Zero or negative sums count as absent.
     */
    private void computePaymentType() {
        paymentType =
                cardSum > 0 ? "card" :
                (bonusSum > 0 && cashlessSum > 0) ? "cashless_n_cash" :
                (cashlessSum > 0) ? "cashless" :
                "cash";
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getLabel() {
        return label;
    }

    public String getCardId() {
        return cardId;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getDiscountSum() {
        return discountSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Whole hours and the minutes left over; leftover seconds are dropped. For example, 3725 s
     * gives hours 1 and 62-60=2 minutes, so the hours-and-minutes string is used. 1500 s gives
     * hours 0 and minutes 25, so the minutes-only string is used.
     */
    public String getDurationText() {
        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - TimeUnit.SECONDS.toHours(durationSeconds)* 60;

        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    public String getDistanceText() {
        // The raw distance is first passed through convertDistance, and the converted value is
        // then formatted.
        return TextFormatter.formatDistance(TextFormatter.convertDistance(this.distance));
    }
}
