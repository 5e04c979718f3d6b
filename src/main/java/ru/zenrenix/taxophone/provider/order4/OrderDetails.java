/*
 * Holds the extra fields of one order, filled field by field through setters and read mostly by
 * Order's forwarding accessors and lookups. Nothing here checks or defaults the values, so unset
 * ints stay 0 and unset references stay null.
 */
package ru.zenrenix.taxophone.provider.order4;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.model.order.data.OrderState;

public class OrderDetails implements Serializable {
    /**
     * Order.getCarClass treats 0 as no class chosen and returns an empty item for it.
     */
    private int classId;
    /**
     * Together with tariffId, this forms the key that Order.getZone passes to the history
     * manager's crew lookup.
     */
    private int zoneId;
    private int tariffId;
    private String paymentTypeName;
    /**
     * May be null or empty, and Order.getOptionNames returns null in both cases.
     */
    private List<Integer> optionIds;
    /**
     * A null value here makes Order.getPaymentType return null, just as it does when no details
     * are attached.
     */
    private OrderState paymentType;
    private PaymentInfo payment;
    private String comment;
    private int waitingMinutes;
    private int clientProfileId;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setPaymentTypeName(String paymentTypeName) {
        this.paymentTypeName = paymentTypeName;
    }

    public void setOptionIds(List<Integer> optionIds) {
        this.optionIds = optionIds;
    }

    public void setPaymentType(OrderState paymentType) {
        this.paymentType = paymentType;
    }

    public void setPayment(PaymentInfo payment) {
        this.payment = payment;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getTariffId() {
        return tariffId;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public OrderState getPaymentType() {
        return paymentType;
    }

    public void setWaitingMinutes(int waitingMinutes) {
        this.waitingMinutes = waitingMinutes;
    }

    public List<Integer> getOptionIds() {
        return optionIds;
    }

    public PaymentInfo getPayment() {
        return payment;
    }

    public String getPaymentTypeName() {
        return paymentTypeName;
    }

    public String getComment() {
        return comment;
    }

    public int getWaitingMinutes() {
        return waitingMinutes;
    }

    public int getClientProfileId() {
        return clientProfileId;
    }
}
