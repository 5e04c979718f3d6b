/*
 * Represents an order, with the order id, addresses, sum and finish time read from JSON under the
 * serialized names. It also carries an OrderDetails object that is attached later along with a
 * separate loaded flag. Most detail accessors forward to that object and return null while it is
 * absent. The address helpers split the stop list into first, last and middle stops.
 * getOptionNames and getCarClass resolve stored ids against shared singleton lists and test only
 * the flag, so callers must call setDetails before setDetailsLoaded(true).
 */
package ru.zenrenix.taxophone.provider.order4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.RequirementsInfo;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.EmptyOrderItem;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderState;
import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;

public class Order implements Serializable {
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("addresses")
    private List<OrderAddress> addresses;
    @SerializedName("sum")
    private double sum;
    @SerializedName("finish_time")
    private String finishTime;

    /**
     * Kept apart from details being non-null; getOptionNames and getCarClass check only this flag
     * before reading details.
     */
    private boolean detailsLoaded;
    private OrderDetails details;

    public long getOrderId() {
        return orderId;
    }

    public void setAddresses(List<OrderAddress> addresses) {
        this.addresses = addresses;
    }

    public void setDetails(OrderDetails details) {
        this.details = details;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public double getSum() {
        return sum;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public OrderDetails getDetails() {
        return details;
    }

    /**
     * Looks up the crew through the history manager singleton, keyed by the zone id and tariff id
     * from details.
     */
    public Crew getZone() {
        return details == null ? null :
            OrdersHistoryManager.getInstance().getCrew(details.getZoneId(), details.getTariffId());
    }

    public List<Integer> getOptionIds() {
        return details == null ? null : details.getOptionIds();
    }

    public OrderState getPaymentType() {
        return details == null ? null : details.getPaymentType();
    }

    public PaymentInfo getPayment() {
        return details == null ? null : details.getPayment();
    }

    public String getPaymentTypeName() {
        return details == null ? null : details.getPaymentTypeName();
    }

    /**
     * With a single address, this and getLastAddress return the same element.
     */
    public OrderAddress getFirstAddress() {
        return (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
    }

    public OrderAddress getLastAddress() {
        return (addresses == null || addresses.isEmpty()) ?
            null : addresses.get(addresses.size()-1);
    }

    /**
     * Builds a new list each call and never returns null. For example, stops [A,B,C,D] give n=3,
     * so i runs over 1 and 2 and the result is [B,C]. Two or fewer stops give an empty list.
     */
    public List<OrderAddress> getIntermediateAddresses() {
        List<OrderAddress> r = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            int n = addresses.size()-1;
            for (int i = 1; i < n; ++i) {
                r.add(addresses.get(i));
            }
        }
        return r;
    }

    /**
     * Walks the repository's option list in its own order and keeps visible entries whose id is
     * among the order's option ids. It returns null at any missing stage, or an empty string when
     * nothing matches. For example, ids [2,5] with visible options 2 "A" and 5 "B" give "A; B".
     */
    public String getOptionNames() {
        if (!detailsLoaded) {
            return null;
        }

        if (details.getOptionIds() == null || details.getOptionIds().isEmpty()) {
            return null;
        }

        RequirementsInfo options = AccelerationRepository.getInstance().getAcceleration();
        if (options == null) {
            return null;
        }
        List<Requirement> optionList = options.getOptions();
        if (optionList == null || optionList.isEmpty()) {
            return null;
        }

        StringBuilder r = new StringBuilder();
        // Empty for the first match and "; " afterwards, so the result has no leading separator.
        String delimeter = "";
        for (Requirement option : optionList) {
            // Casting the id to int makes it autobox to Integer, so contains compares it against
            // the Integer elements by equals.
            if (option != null && !option.isHidden() && details.getOptionIds().contains((int)option.getId())) {
                r.append(delimeter); delimeter = "; ";
                r.append(option.getName());
            }
        }
        return r.toString();
    }

    /**
     * Returns null only when details are not loaded. Every other miss, including class id 0, a
     * missing class list or an id with no match, yields a new EmptyOrderItem.
     */
    public CrewType getCarClass() {
        if (!detailsLoaded) {
            return null;
        }

        if (details.getClassId() == 0) {
            return new EmptyOrderItem();
        }

        CrewGroupList crewGroupList = OrderProvider.getInstance().getCarClassList();
        if (crewGroupList == null) {
            return new EmptyOrderItem();
        }

        List<CrewType> classList = crewGroupList.getCarClasses();
        if (classList == null || classList.isEmpty()) {
            return new EmptyOrderItem();
        }

        for (CrewType cl : classList) {
            // The class id is a boxed number, so it is compared through its int value.
            if (cl.getId().intValue() == details.getClassId()) {
                return cl;
            }
        }
        return new EmptyOrderItem();
    }
}
