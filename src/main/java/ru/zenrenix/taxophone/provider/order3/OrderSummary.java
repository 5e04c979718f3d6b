/*
 * A read-only view of an order for display. It gives the id, date and arrival texts, state and its
 * description, crew, payment type, start and end addresses and crew group. getStatus tells a
 * created order from one not yet created.
 */
package ru.zenrenix.taxophone.provider.order3;

import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;

public interface OrderSummary {

    enum OrderStatus {
        UNCREATED,
        CREATED,
    }

    long getId();

    String getFormattedDate();

    String getArrivalText();

    boolean isPreorder();

    String getState();

    String getStateDescription();

    Crew getCrew();

    boolean hasCrew();

    OrderStatus getStatus();

    int getPaymentType();

    BaseAddress getStartAddress();

    BaseAddress getDestination();

    int getCrewGroupId();

}
